package app.irc;

/**
 * A list of events for floating windows.
 */
public interface ListListener
{
    /**
     * Informs this object that the specified mask has been added.
     *
     * @param key    The item to add to a list
     */
    public void addItem(String key);

    /**
     * Informs this object that the specified mask has been removed from a list.
     *
     * @param key    The item to remove from a list
     */
    public void removeItem(String key);
}
