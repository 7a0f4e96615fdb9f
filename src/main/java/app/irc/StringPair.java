package app.irc;

/**
 * This class holds a pair of two Strings.
 */

public final class StringPair {

    // the two strings
    public String key;
    public String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

}
