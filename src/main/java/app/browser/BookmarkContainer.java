package app.browser;

/**
 * Abstract view of a bookmark tree
 */
public interface BookmarkContainer extends Connection
{
}
