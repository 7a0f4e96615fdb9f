/*
 * Lets the user pick a font family, size, bold and italic, with a preview label and, when a
 * default font is given, a button that restores it. The chosen font is held in one field.
 * refreshControls copies that field into the controls, and any control change rebuilds a Font from
 * the controls through getSelectedFont and stores it back through setSelectedFont. The updating
 * flag stops this loop: while it is set, listener calls do nothing and refreshControls returns at
 * once. It starts true so that events fired while the UI is being built are ignored.
 */
package app.ui;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import app.lang.Lang;

public final class FontChooserPanel extends GridPanel2 {
    private Font font;
    private Font defaultFont;
    private DefaultComboBoxModel familyModel;
    private JComboBox familyCombo;
    private DefaultComboBoxModel sizeModel;
    private JComboBox sizeCombo;
    private JLabel previewLabel;
    private JCheckBox boldCheck;
    private JCheckBox italicCheck;
    /**
     * Guard against re-entry. It is set while controls are being changed from code, and it stays
     * true until buildFontUI has finished adding every control.
     */
    private boolean updating = true;

    /**
     * Sizes shown in the size combo. They are stored as strings, so refreshControls converts the
     * font's int size with String.valueOf and getSelectedFont parses the text back.
     */
    public static final int[] fontSizes = {
            8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 24, 26, 28, 30, 32, 34, 36, 40, 44, 48,
            56, 64, 72
    };

    public FontChooserPanel(Font font, Font defaultFont, boolean spaced) {
        super(spaced);
        this.font = font;
        this.defaultFont = defaultFont;
        buildFontUI();
    }

    private void buildFontUI() {
        int row = 0;
        // Row 0 holds the family label in column 0, the combo in column 1 and the optional default
        // button in column 2.
        addComponent(new FormLabel(new StringBuffer().append(Lang.getEscapedString("ui.font.font")).append(": ").toString()), 0, 0, 1, 1, 0.0, 0.0);
        familyModel = new DefaultComboBoxModel<>();
        // Families come from the fonts installed in the local graphics environment, in the order
        // that call returns them.
        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (int idx = 0; idx < families.length; idx++) {
            familyModel.addElement(families[idx]);
        }
        familyCombo = new JComboBox<>(familyModel);
        familyCombo.setEditable(false);
        familyCombo.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent event) {
                onFamilyChanged();
            }
        });
        addComponent(familyCombo, 1, 0, 1, 1, 1.0, 0.0);
        // The default button appears only with a defaultFont. It sits in column 2 of row 0.
        if (defaultFont != null) {
            JButton button = new JButton(Lang.getStringOrEmpty("ui.button.default"));
            button.setMnemonic(Lang.getChar("ui.button.defaultChar"));
            button.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    onDefaultClicked();
                }
            });
            addComponent(button, 2, 0, 1, 1, 0.0, 0.0);
        }
        row++;
        addComponent(new FormLabel(new StringBuffer().append(Lang.getEscapedString("ui.font.size")).append(": ").toString()), 0, row, 1, 1, 0.0, 0.0);
        sizeModel = new DefaultComboBoxModel<>();
        for (int idx = 0; idx < fontSizes.length; idx++) {
            sizeModel.addElement(String.valueOf(fontSizes[idx]));
        }
        sizeCombo = new JComboBox<>(sizeModel);
        sizeCombo.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent event) {
                onSizeChanged();
            }
        });
        // Post-increment places the size combo on row 1, the preview on row 2, bold on row 3 and
        // italic on row 4.
        addComponent(sizeCombo, 1, row++, 1, 1, 1.0, 0.0);
        previewLabel = new JLabel(Lang.getStringOrEmpty("ui.font.text"));
        // The preview spans columns 1 and 2, so it lines up under the family combo and the default
        // button.
        addComponent(previewLabel, 1, row++, 2, 1, 1.0, 0.0);
        boldCheck = new JCheckBox(Lang.getStringOrEmpty("ui.font.bold"));
        boldCheck.setMnemonic(Lang.getChar("ui.font.boldChar"));
        boldCheck.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                onBoldChanged();
            }
        });
        addComponent(boldCheck, 0, row++, 3, 1, 1.0, 0.0);
        italicCheck = new JCheckBox(Lang.getStringOrEmpty("ui.font.italic"));
        italicCheck.setMnemonic(Lang.getChar("ui.font.italicChar"));
        italicCheck.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                onItalicChanged();
            }
        });
        addComponent(italicCheck, 0, row, 3, 1, 1.0, 0.0);
        // The flag must be cleared first, otherwise refreshControls returns immediately and the
        // controls stay unselected.
        updating = false;
        refreshControls();
    }

    private void applyChange() {
        if (updating) {
            return;
        }
        // getSelectedFont always builds a new Font object, so the identity check in
        // setSelectedFont passes and the preview updates. A null result, such as an unparsable
        // size, disables the controls.
        setSelectedFont(getSelectedFont());
    }

    private void onFamilyChanged() {
        applyChange();
    }

    private void onSizeChanged() {
        applyChange();
    }

    private void onBoldChanged() {
        applyChange();
    }

    private void onItalicChanged() {
        applyChange();
    }

    private void onDefaultClicked() {
        // The button exists only when defaultFont is non-null, so this never stores null from a
        // click.
        setSelectedFont(defaultFont);
    }

    public final void setSelectedFont(Font font) {
        // Compares by reference: the same object is skipped, but an equal font held in a different
        // object still refreshes the controls.
        if (this.font == font) {
            return;
        }
        this.font = font;
        refreshControls();
    }

    // Copies the current font into the controls; the flag keeps listeners from reacting meanwhile
    private void refreshControls() {
        if (updating) {
            return;
        }
        updating = true;
        // A null font clears and disables the four controls. The preview label keeps whatever font
        // it showed last.
        if (font == null) {
            familyCombo.setSelectedIndex(-1);
            sizeCombo.setSelectedIndex(-1);
            boldCheck.setSelected(false);
            italicCheck.setSelected(false);
            familyCombo.setEnabled(false);
            sizeCombo.setEnabled(false);
            boldCheck.setEnabled(false);
            italicCheck.setEnabled(false);
            updating = false;
            return;
        }
        familyCombo.setEnabled(true);
        sizeCombo.setEnabled(true);
        boldCheck.setEnabled(true);
        italicCheck.setEnabled(true);
        // A non-editable JComboBox keeps its current selection when the item is not in its list,
        // so a family that is not installed or a size not in fontSizes leaves that combo
        // unchanged.
        familyCombo.setSelectedItem(font.getFamily());
        sizeCombo.setSelectedItem(String.valueOf(font.getSize()));
        boldCheck.setSelected(font.isBold());
        italicCheck.setSelected(font.isItalic());
        previewLabel.setFont(font);
        updating = false;
    }

    public final Font getSelectedFont() {
        // Index -1 also covers the null-font state that refreshControls sets up.
        if (familyCombo.getSelectedIndex() == -1) {
            return null;
        }
        String familyName = (String) familyCombo.getSelectedItem();
        int size;
        try {
            // When no size is selected, parseInt receives null and throws, so the method returns
            // null rather than a font with no size.
            String sizeText = (String) sizeCombo.getSelectedItem();
            size = Integer.parseInt(sizeText);
        } catch (Exception exc) {
            return null;
        }
        // The two styles combine by bit-or: bold and italic together give Font.BOLD | Font.ITALIC,
        // and neither gives PLAIN.
        int style = Font.PLAIN;
        if (boldCheck.isSelected()) {
            style = Font.BOLD;
        }
        if (italicCheck.isSelected()) {
            style |= Font.ITALIC;
        }
        return new Font(familyName, style, size);
    }
}
