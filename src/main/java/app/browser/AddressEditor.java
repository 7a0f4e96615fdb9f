/*
 * Dialog that edits one address-book contact. createContent lays out labeled fields for first
 * name, name, e-mail, short name and homepage, plus a notes area, and pre-fills them from entry
 * when one was given. validateInput checks only the e-mail text, and getContact reads the fields
 * back into a new AddressEntry, turning empty texts into null and the homepage text into a URL.
 */
package app.browser;

import java.awt.Component;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import app.Log;
import app.lang.Lang;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import app.ui.OkCancelDialog;

public final class AddressEditor extends OkCancelDialog {

   /**
    * Contact whose values pre-fill the form; the public constructor passes null, which leaves the
    * form blank.
    */
   private AddressEntry entry;
   
   private JTextField firstNameField;
   
   private JTextField nameField;
   
   private JTextField emailField;
   
   private JTextField shortNameField;
   
   private JTextField homepageField;
   
   private JTextArea notesArea;
   
   private AddressEditor(JDialog owner, AddressEntry e) {
      super(owner, Lang.getDecodedString("ui.addr.title"), 
                       2, false);
      // Assigned before build() because createContent reads entry to pre-fill the fields.
      entry = e;
      build();
   }
   
   public AddressEditor(JDialog owner) {
      this(owner, null);
   }
   
   protected final Component createContent() {
      GridPanel2 panel;
      addToLayout(panel = new GridPanel2(),
                new FormLabel(Lang.getEscapedString("ui.addr.firstName") + ": "),
                0, 0, 1, 1, 0.0, 0.0);
      firstNameField = new JTextField(20);
      addToLayout(panel, firstNameField, 1, 0, 1, 1, 1.0, 0.0);
      
      addToLayout(panel, new FormLabel(Lang.getEscapedString("ui.addr.name") + ": "),
                  0, 1, 1, 1, 0.0, 0.0);
      nameField = new JTextField(20);
      addToLayout(panel, nameField, 1, 1, 1, 1, 1.0, 0.0);
      
      addToLayout(panel, new FormLabel(Lang.getEscapedString("ui.addr.eMail") + ": "), 
                  0, 2, 1, 1, 0.0, 0.0);
      emailField = new JTextField(20);
      addToLayout(panel, emailField, 1, 2, 1, 1, 1.0, 0.0);

      addToLayout(panel, new FormLabel(Lang.getEscapedString("ui.addr.shortName") + ": "),
                  0, 3, 1, 1, 0.0, 0.0);
      shortNameField = new JTextField(20);
      addToLayout(panel, shortNameField, 1, 3, 1, 1, 1.0, 0.0);
      
      addToLayout(panel, new FormLabel(Lang.getEscapedString("ui.addr.homepage") + ": "), 
                  0, 4, 1, 1, 0.0, 0.0);
      homepageField = new JTextField(20);
      addToLayout(panel, homepageField, 1, 4, 1, 1, 1.0, 0.0);
      
      notesArea = new JTextArea(3, 20);
      JScrollPane scrollPane = new JScrollPane(notesArea);
      scrollPane.setBorder(BorderFactory.createTitledBorder(Lang.getDecodedString("ui.addr.notes")));
      // The notes pane sits in row 5, below the five label and field pairs, with a span argument
      // of 2 where the single-cell labels and fields use 1.
      addToLayout(panel, scrollPane, 0, 5, 2, 1, 1.0, 0.0);
      
      // The homepage is written with toString, so entry.homepage must be non-null whenever an
      // entry is given.
      if (entry != null) {
         firstNameField.setText(entry.firstName);
         nameField.setText(entry.name);
         emailField.setText(entry.address);
         shortNameField.setText(entry.shortName);
         homepageField.setText(entry.homepage.toString());
         notesArea.setText(entry.notes);
      }
      
      return panel;
   }
   
   protected final boolean validateInput() {
      final String email = emailField.getText();
      // Only the e-mail is checked; the other fields accept any text, including empty text.
      if (!AddressEntry.isEmail(email)) {
         showError(Lang.getStringOrEmpty("ui.addr.errEMail"));
         return false;
      }
      return true;
   }
   
   /**
    * Maps "" to null and returns null or any non-empty string unchanged, so whitespace-only text
    * such as " " is kept.
    */
   private static String emptyToNull(String s) {
      return ((s != null) && (s.length() == 0)) ? null : s;
   }
   
   public final AddressEntry getContact() {
      final String firstName = emptyToNull(firstNameField.getText());
      final String name = emptyToNull(nameField.getText());
      // The e-mail is not passed through emptyToNull, so an empty field yields "" rather than
      // null.
      final String email = emailField.getText();
      final String shortName = emptyToNull(shortNameField.getText());
      final String spage = emptyToNull(homepageField.getText());
      URL hp = null;
      final String notes = emptyToNull(notesArea.getText());
      // Text that new URL rejects, for example text with no protocol prefix, leaves hp null, so
      // the contact is built without a homepage; the stack trace is printed only when Log.verbose
      // is set.
      if (spage != null) {
         try {
            hp = new URL(spage);
         }
         catch (Exception ex) {
            if (Log.verbose) {
               ex.printStackTrace();
            }
         }
      }
      return new AddressEntry(firstName, name, email, shortName, hp, notes);
   }
}
