/*
 * A mail dialog that shows itself as soon as it is built. It restores its saved window state under
 * the key "mailcomposer" and falls back to the base layout when nothing is restored.
 */
package app.irc;

import app.browser.MailDialog;
import app.util.StringUtil;

public final class MailComposerWindow extends MailDialog implements EventSink {

    private WindowManager owner;

    public MailComposerWindow(String to, String cc, WindowManager network, WindowManager.FrameOwner frameOwner) {
        super(to, cc, network, frameOwner, false);
        owner = network;
        display();
    }

    @Override
    protected final void display() {
        reset();
        setVisible(true);
    }

    @Override
    public final void reset() {
        if (!owner.restoreWindowState(this, "mailcomposer", 4)) {
            super.reset();
        }
    }

    @Override
    public final String getWindowKey() {
        return "mailcomposer";
    }

    @Override
    public final boolean accepts(String s, String s1) {
        // Claims events only for the "mailcomposer" key, in any letter case, and only when the
        // second value is empty.
        return StringUtil.equalsIgnoreCaseNullSafe(s, "mailcomposer") && StringUtil.isEmpty(s1);
    }
}
