package app.browser;

/**
 * Abstract view of a bookmark tree
 */
public interface BookmarkFolder extends Connection
{
}
