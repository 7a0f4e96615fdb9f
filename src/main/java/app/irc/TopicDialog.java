/*
 * Dialog for editing a channel topic, with a checkbox offering encryption only when the session
 * holds a key for that channel. After it closes, getTopic and isEncrypted read the user's choices
 * from the widgets.
 */
package app.irc;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JCheckBox;

import app.lang.Lang;
import app.ui.GridPanel2;
import app.ui.OkCancelDialog;

public final
class TopicDialog
 extends OkCancelDialog
{
	private IrcSession session;
	private String channel, topic;
	private boolean encryptDefault;
	private ChatToolbarPanel topicPanel;
	private JCheckBox encryptCheck;

	public TopicDialog (Frame parent, IrcSession session, String channel, String topic, boolean encryptDefault)
	{
		super (parent, Lang.formatEscapedOne ("ui.chantopic.title", channel), 2, false);

		this.session = session;
		this.channel = channel;
		this.topic = topic;
		this.encryptDefault = encryptDefault;
		build ();
	}

	protected final Component createContent ()
	{
		this.topicPanel = new ChatToolbarPanel (topic, null, true);
		// With no key for the channel, the topic panel alone is the content and encryptCheck stays
		// null.
		if (session.getKey (channel) != null)
		{
			GridPanel2 panel = new GridPanel2 ();
			addToLayout (panel, topicPanel, 0, 0, 1, 1, 1.0, 0);
			encryptCheck = new JCheckBox (Lang.getEscapedString ("ui.chantopic.encrypt"));
			encryptCheck.setMnemonic (Lang.getChar ("ui.chantopic.encryptChar"));
			encryptCheck.setSelected (encryptDefault);
			addToLayout (panel, encryptCheck, 0, 1, 1, 1, 1.0, 0);
			return panel;
		}
		return topicPanel;
	}

	public final String getTopic ()
	{
		return topicPanel.getText ();
	}

	public final boolean isEncrypted ()
	{
		// Returns false when the checkbox was never created, because the channel has no key.
		if (encryptCheck != null && encryptCheck.isSelected ())
			return true;
		return false;
	}
}
