/*
 * Builds a Swing panel for editing an RGB color. A preview swatch sits on the west. Three slider
 * and spinner pairs for red, green and blue, each 0–255, sit in the center. Below them is a button
 * row with optional default and reset buttons and a chooser dialog button. Each slider and its
 * spinner mirror each other through change listeners, and the shared updating counter stops a
 * mirrored write from echoing back. Color changes end in notifyListeners, which repaints the
 * swatch and fires a ChangeEvent to registered listeners. The sliders hold the value that getColor
 * reads.
 */
package app.ui;

import app.lang.Lang;
import sound.SoundPlayer;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ColorPanel extends GridPanel {
  /**
   * Bit value 1 adds the default button and bit value 2 adds the reset button. The field is read
   * only in buildUi, so changing it after construction has no effect.
   */
  private int flags = 0; // bitmask

  /**
   * The default button is enabled only while this is non-null.
   */
  private Color defaultColor = null; // default color, may be null
  /**
   * The reset button is enabled only while this is non-null.
   */
  private Color resetColor   = null; // reset color, may be null
  private JPanel swatch;      // color swatch
  private JSlider redSlider;
  private JSlider greenSlider;
  private JSlider blueSlider;
  private JSpinner redSpinner;
  private JSpinner greenSpinner;
  private JSpinner blueSpinner;
  private SpinnerNumberModel redModel;
  private SpinnerNumberModel greenModel;
  private SpinnerNumberModel blueModel;
  private JButton defaultButton;   // default button
  private JButton resetButton;     // reset button
  /**
   * A counter rather than a boolean. Every slider and spinner listener and notifyListeners return
   * at once while it is above zero, and setColor raises it around its six writes.
   */
  private int updating = 0;        // guard against recursive updates between sliders and spinners

  private Vector<ChangeListener> listeners;

  /**
   * flags must be stored before buildUi runs, because buildUi decides from them which buttons to
   * create.
   */
  public ColorPanel(int flags) {
    this.flags = flags;
    buildUi();
  }

  /**
   * Grid layout: labels go in column 0, sliders in column 1 and spinners in column 2 on rows 0 to
   * 2, and the button row goes on row 3 across all three columns.
   */
  private void buildUi() {
    // preview swatch
    swatch = new JPanel();
    swatch.setPreferredSize(new Dimension(50, 50));
    add("West", swatch);

    // RGB sliders
    GridPanel2 grid;
    addGridItem(grid = new GridPanel2(), new JLabel(Lang.getEscapedString("ui.color.red")+": "), 0, 0, 1, 1, 0.0, 0.0);
    redSlider = new JSlider(0, 255, 0);
    redSlider.addChangeListener(new ChangeListener() {
      public final void stateChanged(ChangeEvent e) {
        // Trace for dragging red to 200: updating goes from 0 to 1, and setting the spinner fires
        // its listener, which sees 1 and returns. updating then drops back to 0, so
        // notifyListeners runs exactly once.
        if (updating > 0) return;
        updating++;
        redSpinner.setValue(new Integer(redSlider.getValue()));
        updating--;
        notifyListeners();
      }
    });
    addGridItem(grid, redSlider, 1, 0, 1, 1, 0.0, 0.0);
    redModel = new SpinnerNumberModel(0, 0, 255, 1);
    redSpinner = new JSpinner(redModel);
    redSpinner.addChangeListener(new ChangeListener() {
      public final void stateChanged(ChangeEvent e) {
        if (updating > 0) return;
        updating++;
        // The cast holds because the model was built from int arguments, so the spinner holds
        // Integer values.
        redSlider.setValue(((Integer) redSpinner.getValue()).intValue());
        updating--;
        notifyListeners();
      }
    });
    addGridItem(grid, redSpinner, 2, 0, 1, 1, 0.0, 0.0);
    addGridItem(grid, new JLabel(Lang.getEscapedString("ui.color.green")+": "), 0, 1, 1, 1, 0.0, 0.0);
    greenSlider = new JSlider(0, 255, 0);
    greenSlider.addChangeListener(new ChangeListener() {
      public final void stateChanged(ChangeEvent e) {
        if (updating > 0) return;
        updating++;
        greenSpinner.setValue(new Integer(greenSlider.getValue()));
        updating--;
        notifyListeners();
      }
    });
    addGridItem(grid, greenSlider, 1, 1, 1, 1, 0.0, 0.0);
    greenModel = new SpinnerNumberModel(0, 0, 255, 1);
    greenSpinner = new JSpinner(greenModel);
    greenSpinner.addChangeListener(new ChangeListener() {
      public final void stateChanged(ChangeEvent e) {
        if (updating > 0) return;
        updating++;
        greenSlider.setValue(((Integer) greenSpinner.getValue()).intValue());
        updating--;
        notifyListeners();
      }
    });
    addGridItem(grid, greenSpinner, 2, 1, 1, 1, 0.0, 0.0);
    addGridItem(grid, new JLabel(Lang.getEscapedString("ui.color.blue")+": "), 0, 2, 1, 1, 0.0, 0.0);
    blueSlider = new JSlider(0, 255, 0);
    blueSlider.addChangeListener(new ChangeListener() {
      public final void stateChanged(ChangeEvent e) {
        if (updating > 0) return;
        updating++;
        blueSpinner.setValue(new Integer(blueSlider.getValue()));
        updating--;
        notifyListeners();
      }
    });
    addGridItem(grid, blueSlider, 1, 2, 1, 1, 0.0, 0.0);
    blueModel = new SpinnerNumberModel(0, 0, 255, 1);
    blueSpinner = new JSpinner(blueModel);
    blueSpinner.addChangeListener(new ChangeListener() {
      public final void stateChanged(ChangeEvent e) {
        if (updating > 0) return;
        updating++;
        blueSlider.setValue(((Integer) blueSpinner.getValue()).intValue());
        updating--;
        notifyListeners();
      }
    });
    addGridItem(grid, blueSpinner, 2, 2, 1, 1, 0.0, 0.0);
    add("Center", grid);

    // Holds up to three buttons: default, reset and choose, depending on flags.
    JPanel panel = new JPanel(new GridLayout(1, 3));

    // default button (optional, flag bit 1)
    if ((flags & 1) == 1) {
      defaultButton = new JButton(Lang.getStringOrEmpty("ui.button.default"));
      defaultButton.setMnemonic(Lang.getChar("ui.button.defaultChar"));
      defaultButton.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
         applyDefault();
        }
      });
      // Both colors are still null during construction, so this button starts disabled until
      // setDefaultColor supplies a color.
      defaultButton.setEnabled(defaultColor != null);
      panel.add(defaultButton);
    }

    // reset button (optional, flag bit 2)
    if ((flags & 2) == 2) {
      resetButton = new JButton(Lang.getStringOrEmpty("ui.button.reset"));
      resetButton.setMnemonic(Lang.getChar("ui.button.resetChar"));
      resetButton.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
         applyReset();
        }
      });
      // Starts disabled for the same reason, until setResetColor is called.
      resetButton.setEnabled(resetColor != null);
      panel.add(resetButton);
    }

    // "choose" button
    JButton button = new JButton(Lang.getStringOrEmpty("ui.button.choose")+"...");
    button.setMnemonic(Lang.getChar("ui.button.chooseChar"));
    button.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        chooseColor();
      }
    });
    panel.add(button);
    // The button row spans all three grid columns below the color rows.
    addGridItem(grid, panel, 0, 3, 3, 1, 0.0, 0.0);
  }

  // -----------------------------------------------------------------------------------------------------------------
  // Public methods
  // -----------------------------------------------------------------------------------------------------------------

  public final void setColor(Color c) {
    // c must not be null; getRed on null throws a NullPointerException.
    int rs = c.getRed();
    int gs = c.getGreen();
    int bs = c.getBlue();
    // if the color didn't change, keep and leave
    if ((redSlider.getValue() == rs) && (greenSlider.getValue() == gs) && (blueSlider.getValue() == bs)) return;
    // With updating above zero, each of the six writes below leaves its listener with nothing to
    // do, so sliders and spinners are set explicitly. For example, setColor(new Color(10, 20, 30))
    // from black gives six writes, no mirroring, and one notification after the decrement.
    updating++;
    redSlider.setValue(rs);
    greenSlider.setValue(gs);
    blueSlider.setValue(bs);
    redSpinner.setValue(new Integer(rs));
    greenSpinner.setValue(new Integer(gs));
    blueSpinner.setValue(new Integer(bs));
    updating--;
    notifyListeners();
  }

  public final Color getColor() {
    // Uses the three-argument Color constructor, so the result is always fully opaque.
    return new Color(redSlider.getValue(), greenSlider.getValue(), blueSlider.getValue());
  }

  public final void setDefaultColor(Color c) {
    // Passing null disables the button. If flag bit 1 was clear, there is no button and only the
    // field changes.
    defaultColor = c;
    if (defaultButton != null) defaultButton.setEnabled(c != null);
  }

  public final void setResetColor(Color c) {
    resetColor = c;
    if (resetButton != null) resetButton.setEnabled(c != null);
  }

  // -----------------------------------------------------------------------------------------------------------------
  // Private methods
  // -----------------------------------------------------------------------------------------------------------------

  private void applyDefault() {
    if (defaultColor == null) {
      // Plays the error sound instead of changing the color when no default color is set.
      SoundPlayer.play("error");
      return;
    }
    setColor(defaultColor);
  }

  private void applyReset() {
    if (resetColor == null) {
      // Plays the error sound instead of changing the color when no reset color is set.
      SoundPlayer.play("error");
      return;
    }
    setColor(resetColor);
  }

  private void chooseColor() {
    Color c;
    // showDialog returns null when the user cancels, so the current color stays unchanged. The
    // dialog opens on the current color.
    if ((c = JColorChooser.showDialog(this, Lang.getDecodedString("ui.color.selectColor"), getColor())) != null) {
      setColor(c);
    }
  }

  private void notifyListeners() {
    // Blocks notification during setColor's batch of writes, so listeners fire once per change and
    // not once per component.
    if (updating > 0) return;
    // The swatch is repainted before the listener check, so it updates even when no listeners are
    // registered.
    swatch.setBackground(getColor());
    if (listeners == null) return;
    for (int i = 0; i < listeners.size(); i++) {
      ((ChangeListener) listeners.elementAt(i)).stateChanged(new ChangeEvent(this));
    }
  }

  public final void addChangeListener(ChangeListener l) {
    // The list is created on first use, and contains skips a listener that is already registered.
    if (listeners == null) listeners = new Vector<ChangeListener>();
    if (listeners.contains(l)) return;
    listeners.addElement(l);
  }

}
