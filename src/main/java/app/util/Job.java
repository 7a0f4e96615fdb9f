/*
 * Extends Runnable without adding members, so a Job runs through run().
 */
package app.util;

public interface Job extends Runnable
{

}
