/*
 * A dialog that edits a channel's invite list. Each add or remove is checked, then sent as mode
 * 'I' set or unset for the channel. The window's size and position are saved and restored under
 * the "invitelist" key with value 11.
 */
package app.irc;

import app.lang.Lang;
import app.util.StringUtil;

import javax.swing.DefaultListModel;

public final class InviteListWindow extends ListEditDialog {

    public InviteListWindow(IrcSession session, String channelName,
                            DefaultListModel model, WindowManager owner, WindowManager.FrameOwner window) {
        super(
                Lang.formatWithEscaping("ui.invitelist.title", channelName),
                session,
                channelName,
                model,
                owner,
                window);
    }


    public final void reset() {
        // Restores the saved geometry; if none is restored, it falls back to 480x300 centered.
        if (!(settings.restoreWindowState(this, "invitelist", 11))) {
            setSize(480, 300);
            center();
        }
    }


    public final String getWindowKey() {
        return new StringBuffer().append("invitelist ").append(channel).
                toString();
    }


    /**
     * Handles only "invitelist" updates whose target the session's ignore list compares as equal
     * (0) to this channel.
     */
    public final boolean accepts(String what, String target) {
        return StringUtil.equalsIgnoreCaseNullSafe(what, "invitelist")
                && session.ignoreList.compare2(target, channel) == 0;
    }


    public final void hideWindow() {
        settings.saveWindowState(this, "invitelist", 11);
        super.hideWindow();
    }


    /**
     * Rejects null, empty, space-containing or channel-name items, shows the localized error and
     * returns focus to the input.
     */
    private boolean isValidItem(String item) {
        if (item == null || item.length() == 0 || item.indexOf(' ') != -1
                || session.isChannelName(item)) {
            showError(Lang.getStringOrEmpty("ui.invitelist.errItem"));
            focusInput();
            return false;
        }
        return true;
    }


    public final void onAdd(String item) {
        if (!isValidItem(item)) return;
        sendMode('I', item, true);
    }


    public final void onRemove(String item) {
        if (!isValidItem(item)) return;
        sendMode('I', item, false);
    }

}// InviteListWindow
