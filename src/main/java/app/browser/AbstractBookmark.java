/*
 * Base for bookmark entries; each subclass must supply its own public clone().
 */
package app.browser;

abstract class AbstractBookmark implements Cloneable
{
    @Override
    public abstract Object clone();
}
