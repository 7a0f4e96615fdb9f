/*
 * Lets an item report a display label and a getCeObject flag.
 */
package app.irc;

interface Labeled
{
	public abstract boolean getCeObject();
	public abstract String getLabel();
}
