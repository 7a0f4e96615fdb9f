/*
 * Dialog that edits one server's port list as a single text field. createContent fills the field
 * from the server's current ports string. validateInput rejects text that fails to parse or yields
 * no ports. onOk runs the superclass handling, parses again and replaces the server's ports only
 * when parsing succeeds.
 */
package app.irc;

import app.lang.Lang;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import app.ui.OkCancelDialog;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JTextField;

public final class PortDialog extends OkCancelDialog
{
	private IrcServer portSettings;
	private JTextField portField;

	public PortDialog(JDialog parent, IrcServer portSettings)
	{
		super(parent, Lang.formatMaybeEscaped("ui.port.title",
			portSettings.host, false), 2, false);

		this.portSettings = portSettings;
		// build runs after portSettings is assigned, because createContent reads it to fill the
		// field.
		this.build();
	}

	protected final Component createContent()
	{
		GridPanel2 panel;
		addToLayout(panel = new GridPanel2(), new FormLabel(new StringBuffer(
			Lang.getEscapedString("ui.port.ports")).append(": ").toString()), 0, 0, 1, 1, 0.0, 0.0);
		this.portField = new JTextField();
		this.portField.setText(this.portSettings.getPortsString());
		addToLayout(panel, this.portField, 1, 0, 1, 1, 1.0, 0.0);
		return panel;
	}

	protected final boolean validateInput()
	{
		Vector ports = new Vector();
		String str = this.portField.getText();
		// An empty result counts as an error, so at least one port must be entered.
		if(!IrcServer.parsePorts(str, ports) || ports.size() == 0)
		{
			showError(Lang.getStringOrEmpty("ui.port.errPort"));
			return false;
		}

		return true;
	}

	protected final boolean onOk()
	{
		if(super.onOk())
		{
			// The text is parsed again because validateInput keeps no result; on failure the
			// server's ports stay unchanged.
			Vector ports = new Vector();
			String str = this.portField.getText();
			if(!IrcServer.parsePorts(str, ports) || ports.size() == 0)
				return false;

			this.portSettings.replacePorts(ports);
			return true;
		}
		else
			return false;
	}
}
