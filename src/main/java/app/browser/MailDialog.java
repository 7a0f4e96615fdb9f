/*
 * Builds a mail composition window and sends its message through MailSender on a background
 * thread. buildUi lays out sender, recipient, optional server and port rows, subject and body.
 * Which rows appear depends on whether a fixed sender is given and on the WindowManager's
 * isEnabled and hasSmtpServer. onSend validates the fields, disables them, then either sends
 * directly to the typed server or hands the message to the mailer. showSendResult re-enables the
 * form on error or closes it on success, and while the form is disabled the enabled flag makes
 * hideWindow refuse to close.
 */
package app.browser;

import app.irc.WindowManager;
import app.lang.Lang;
import sound.SoundPlayer;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import static app.ui.GridPanel2.addComponentTo;
import app.ui.ManagedFrame;
import app.ui.NumberField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class MailDialog extends ManagedFrame
{
  /**
   * Fixed sender, shown as a label; when it is null the user types a sender into fromField
   * instead.
   */
  private String sender;
  private String text;
  /**
   * Optional. When null or disabled there is no address-book button, and when null or without an
   * SMTP server the dialog asks for a server and port.
   */
  private WindowManager mailer;
  /**
   * Optional overrides for the message's contentType and charset, applied in onSend only when
   * non-null.
   */
  private String mailType;
  private String mailCharset;
  /**
   * False while a send is in progress; hideWindow reads it to keep the window open.
   */
  private boolean enabled = true;

  private JButton sendButton;

  private JButton cancelButton;

  private JTextArea bodyArea;

  /**
   * Null when a sender is given; every later use checks for that.
   */
  private JTextField fromField;

  private JTextField toField;

  /**
   * Null unless the mailer is enabled.
   */
  private JButton chooseButton;

  /**
   * The server, check and port widgets stay null when the mailer has its own SMTP server; onSend
   * uses serverField's presence to decide how to send.
   */
  private JTextField serverField;

  private NumberField portField;

  private JButton checkButton;

  private JTextField subjectField;

  /**
   * When show is false the window stays hidden until display is called.
   */
  public MailDialog(String sender, String text, WindowManager mailer, WindowManager.FrameOwner owner, boolean show)
  {
    super(Lang.getDecodedString("ui.mail.title"), owner);

    this.sender = sender;
    this.text = text;
    this.mailer = mailer;

    buildUi();

    if (show)
      display();
  }

  private void buildUi()
  {
    // Closing the window goes through hideWindow, so the close box is ignored during a send.
    addWindowListener(new WindowAdapter()
    {
      public final void windowClosing(WindowEvent event) {
        hideWindow();
      }

      public final void windowActivated(WindowEvent event) {
        fireWindowEvent(event, true);
      }

      public final void windowDeactivated(WindowEvent event) {
        fireWindowEvent(event, false);
      }
    });
    Container contentPane = getContentPane();

    GridPanel2 form = new GridPanel2();
    // row advances only after the last component of each line.
    int row = 0;
    JComponent component;
    addComponentTo(form, component = new FormLabel(new StringBuffer().append(Lang.getEscapedString("ui.mail.from")).append(": ").toString()), 0, row, 1, 1, 0.0D, 0.0D);

    // Without a fixed sender the user types one in.
    JComponent senderComponent = sender == null ? 
      (this.fromField = new JTextField()) : 
      new JLabel(sender);
    addComponentTo(form, senderComponent, 1, row++, 2, 1, 1.0D, 0.0D);

    addComponentTo(form, new FormLabel(new StringBuffer().append(Lang.getEscapedString("ui.mail.to")).append(": ").toString()), 0, row, 1, 1, 0.0D, 0.0D);

    this.toField = new JTextField();
    // With the choose button the recipient field takes one column; without it, the field takes
    // two.
    if ((mailer != null) && (mailer.isEnabled())) {
      addComponentTo(form, this.toField, 1, row, 1, 1, 1.0D, 0.0D);

      this.chooseButton = new JButton(new StringBuffer().append(Lang.getEscapedString("ui.button.choose")).append("...").toString());

      this.chooseButton.setMnemonic(Lang.getChar("ui.button.chooseChar"));
      this.chooseButton.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent event) {
          onChooseRecipient();
        }
      });
      addComponentTo(form, this.chooseButton, 2, row++, 1, 1, 0.0D, 0.0D);
    }
    else {
      addComponentTo(form, this.toField, 1, row++, 2, 1, 1.0D, 0.0D);
    }

    JSeparator separator = new JSeparator();
    addComponentTo(form, separator, 0, row++, 3, 1, 1.0D, 0.0D);

    // Server settings are only asked for when no mailer supplies them.
    if ((mailer == null) || (!mailer.hasSmtpServer())) {
      addComponentTo(form, component = new FormLabel(new StringBuffer().append(Lang.getEscapedString("ui.mail.server")).append(": ").toString()), 0, row, 1, 1, 0.0D, 0.0D);

      this.serverField = new JTextField();
      addComponentTo(form, this.serverField, 1, row, 1, 1, 1.0D, 0.0D);

      component = this.checkButton = new JButton(new StringBuffer().append(Lang.getEscapedString("ui.button.check")).append("...").toString());

      this.checkButton.setMnemonic(Lang.getChar("ui.button.checkChar"));
      this.checkButton.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent event) {
          onCheckServer();
        }
      });
      addComponentTo(form, component, 2, row++, 1, 2, 0.0D, 0.0D);

      addComponentTo(form, component = new FormLabel(new StringBuffer().append(Lang.getEscapedString("ui.mail.port")).append(": ").toString()), 0, row, 1, 1, 0.0D, 0.0D);

      // Defaults to 25, the standard SMTP port, and accepts 0 to 65535.
      component = this.portField = 
        new NumberField(25L, 0L, 65535L);
      addComponentTo(form, component, 1, row++, 1, 1, 1.0D, 0.0D);

      JSeparator separator2 = new JSeparator();
      addComponentTo(form, separator2, 0, row++, 3, 1, 1.0D, 0.0D);
    }

    addComponentTo(form, new FormLabel(new StringBuffer().append(Lang.getEscapedString("ui.mail.subject")).append(": ").toString()), 0, row, 1, 1, 0.0D, 0.0D);

    this.subjectField = new JTextField();
    addComponentTo(form, this.subjectField, 1, row, 2, 1, 1.0D, 0.0D);

    contentPane.add("North", form);

    // The text is wrapped by MailSender.wrapText before display; the font keeps its current size,
    // and style 0 is plain.
    this.bodyArea = new JTextArea(MailSender.wrapText(text));
    this.bodyArea.setFont(new Font("Monospaced", 0, this.bodyArea
      .getFont().getSize()));
    // Puts the caret, and so the visible part, at the start of the text.
    this.bodyArea.setCaretPosition(0);
    contentPane.add("Center", new JScrollPane(this.bodyArea));

    JPanel buttonPanel = new JPanel();
    this.sendButton = new JButton(Lang.getStringOrEmpty("ui.mail.send"));
    this.sendButton.setMnemonic(Lang.getChar("ui.mail.sendChar"));
    this.sendButton.setDefaultCapable(true);
    this.sendButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        onSend();
      }
    });
    buttonPanel.add(this.sendButton);

    this.cancelButton = new JButton(Lang.getStringOrEmpty("ui.button.cancel"));
    this.cancelButton.setMnemonic(Lang.getChar("ui.button.cancelChar"));
    this.cancelButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        onCancel();
      }
    });
    buttonPanel.add(this.cancelButton);

    contentPane.add("South", buttonPanel);
  }

  protected void display()
  {
    // reset resizes to 600 by 400 and centres the window, so each display restores that geometry.
    reset();
    setVisible(true);
  }

  public void reset()
  {
    setSize(600, 400);
    center();
  }
  /**
   * Optional widgets are null-checked because buildUi creates them only in some layouts; the
   * enabled flag recorded at the end is what hideWindow reads.
   */
  private void setFieldsEnabled(boolean fieldsEnabled) { if (fromField != null)
      fromField.setEnabled(fieldsEnabled);
    toField.setEnabled(fieldsEnabled);
    if (chooseButton != null)
      chooseButton.setEnabled(fieldsEnabled);
    if (serverField != null)
      serverField.setEnabled(fieldsEnabled);
    if (checkButton != null)
      checkButton.setEnabled(fieldsEnabled);
    if (portField != null)
      portField.setEnabled(fieldsEnabled);
    subjectField.setEnabled(fieldsEnabled);
    bodyArea.setEnabled(fieldsEnabled);
    sendButton.setEnabled(fieldsEnabled);
    cancelButton.setEnabled(fieldsEnabled);
    enabled = fieldsEnabled;
  }

  public final void setTo(String address)
  {
    toField.setText(address);
  }

  /**
   * Also used by onCheckServer. A null or empty server reports errNoServer without trying to
   * connect.
   */
  public static void checkServer(Component parent, String server, int port) {
    String title = Lang.getDecodedString("ui.mail.checkTitle");

    if ((server == null) || (server.length() == 0)) {
      showMessageFor(parent, Lang.getStringOrEmpty("ui.mail.errNoServer"), title);

      return;
    }

    boolean failed = !MailSender.checkConnection(server, port);
    showMessageFor(parent, Lang.getStringOrEmpty(failed ? "ui.mail.errConnect" : "ui.mail.serverOk"), title);
  }

  private void onCheckServer()
  {
    // The port is validated first, so an invalid entry never reaches checkServer.
    if (!portField.isTextValid()) {
      showError(Lang.getStringOrEmpty("ui.mail.errPort"));
      portField.requestFocus();
      return;
    }

    checkServer(this, serverField.getText(), portField.intValue());
  }

  private void onChooseRecipient()
  {
    if (mailer != null)
      mailer.showAddressBook(this);
  }

  private void onSend()
  {
    // portField exists only in the server layout, so the port check is skipped when the mailer
    // sends.
    if (portField != null && !portField.isTextValid()) {
      showError(Lang.getStringOrEmpty("ui.mail.errPort"));
      portField.requestFocus();
      return;
    }

    // The sender comes from the field when one was built, otherwise from the fixed sender. Both
    // addresses are trimmed, so whitespace alone counts as empty.
    String from = fromField != null ? fromField.getText() : sender;
    String to = toField.getText();

    String subject = subjectField.getText();
    String body = bodyArea.getText();

    if (from != null)
      from = from.trim();
    if (to != null) {
      to = to.trim();
    }
    // Focus moves only to a field that exists; with a fixed sender there is no field to focus.
    if ((from == null) || (from.length() == 0)) {
      showError(Lang.getStringOrEmpty("ui.mail.errFrom"));
      if (fromField != null)
        fromField.requestFocus();
      return;
    }
    if ((to == null) || (to.length() == 0)) {
      showError(Lang.getStringOrEmpty("ui.mail.errTo"));
      toField.requestFocus();
      return;
    }

    final MailSender mail = new MailSender(from, to, subject, body);
    if (mailType != null)
      mail.contentType = mailType;
    if (mailCharset != null)
      mail.charset = mailCharset;
    Thread thread;
    // Example: with server "smtp" and port 25, mail.sendMail("smtp", 25) runs on the new thread;
    // without server fields the mailer's sendMail is used. The empty-server check comes before
    // setFieldsEnabled, so a rejected send leaves the form usable.
    if (serverField != null) {
      final String server = serverField.getText();
      final int port = portField.intValue();

      if ((server == null) || (server.length() == 0)) {
        showError(Lang.getStringOrEmpty("ui.mail.errNoServer"));
        serverField.requestFocus();
        return;
      }

      // Disabling first also sets enabled to false, which blocks closing until showSendResult
      // runs.
      setFieldsEnabled(false);
      thread = new Thread()
      {
        public final void run()
        {
          int result = mail.sendMail(server, port);
          showSendResult(mail, result);
        }
      };
    } else {
      setFieldsEnabled(false);
      thread = new Thread()
      {
        public final void run()
        {
          int result = mailer.sendMail(mail);
          showSendResult(mail, result);
        }
      };
    }

    thread.start();
  }
  /**
   * Called from the worker thread. A result of 0 means success; any other value is turned into
   * text by MailSender.errorMessage, and the form is re-enabled so the user can correct it.
   */
  private void showSendResult(MailSender mail, int result) { if (result != 0) {
      String message = MailSender.errorMessage(result);

      setFieldsEnabled(true);
      showError(message);
      return;
    }
    // Passing false skips the busy check, which is needed because enabled is still false at this
    // point.
    closeDialog(false);
  }

  private void onCancel()
  {
    hideWindow();
  }

  /**
   * true respects the busy state through this class's hideWindow; false closes the window through
   * the superclass in any case.
   */
  public final void closeDialog(boolean checkBusy)
  {
    if (checkBusy)
      hideWindow();
    else
      super.hideWindow();
  }

  public final void hideWindow()
  {
    if (enabled)
      super.hideWindow();
    else
      SoundPlayer.play("error");
  }
}
