package app.ui;

import java.util.Vector;

import javax.swing.JComboBox;

public final class LongComboBox extends JComboBox {
    private NumberField editor;

    /**
     * Editable combo whose editor is a NumberField bounded by min and max. The public constructor
     * gives it an int field.
     */
    private LongComboBox(Vector vector, long initial, long min, long max, boolean longNumber) {
        super(vector);
        editor = new NumberField(min, max, longNumber);
        setEditable(true);
        setEditor(editor);
        setValue(initial);
    }

    public LongComboBox(Vector vector, long initial, long min, long max) {
        this(vector, initial, min, max, false);
    }

    public final void setValue(long value) {
        // The selected item is boxed as a Long.
        setSelectedItem(new Long(value));
    }

    public final boolean isInputValid() {
        return editor.isTextValid();
    }

    public final int getValue() {
        return editor.intValue();
    }
}
