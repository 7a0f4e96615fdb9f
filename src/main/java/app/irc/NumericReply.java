/*
 * A MessageLine subtype that passes its four arguments straight to the superclass.
 */
package app.irc;

public final class NumericReply extends MessageLine {

    public NumericReply(int i, String s, Object obj, String s1) {
        super(i, s, obj, s1);
    }
}
