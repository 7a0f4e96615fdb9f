package app.irc;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import app.browser.HtmlWriter;
import app.ui.GridPanel2;

/**
 * This class builds the content of the "about" panel.
 */

public final class InfoPanel {

    // the method that performs the construction of the GUI components
    public static JComponent createInfoPanel(int minWidth, int minHeight,
        boolean advanced) {

        JEditorPane text = new JEditorPane("text/html", "");

        // construct the HTML text for the info panel
        String prefix = "<html>\n<head>\n <title>" +
            HtmlWriter.escape("") + " Info</title>\n" + "</head>\n" + "<body>\n";
        String postfix = "</body>\n</html>";
        StringBuffer buffer = new StringBuffer();
        buffer.append(prefix);
        buffer.append("<h1>CB<font color=red>I</font><font color=green>R</font><font color=blue>C</font> 1.12</h1>\n\n<a href=\"http://www.chatclient.example\">http://www.chatclient.example</a>\n\n<p>&copy; 2002-2005 by Alex Sample");
        buffer.append(postfix);
        text.setEditable(false);
        text.setText(buffer.toString());

        // create the scroll pane
        JComponent top = new JScrollPane(text);

        // optionally place the editor pane in a panel with a minimum size instead
        if(advanced) {
            PaddedPanel wrapper = new PaddedPanel(minWidth, minHeight);
            PaddedPanel.addComponentTo(wrapper, text, 0, 0, 1, 1, 0, 0);
            top = wrapper;
        }
        return top;
    }

    // a panel with custom size constraints
    private final static class PaddedPanel extends GridPanel2 {

        // custom size parameters
        private int minWidth, minHeight;

        public PaddedPanel(int minWidth, int minHeight) {
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }

        public final Dimension getMinimumSize() {
            return new Dimension(minWidth, minHeight);
        }

        public final Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            return new Dimension(Math.max(size.width, minWidth),
                Math.max(size.height, minHeight));
        }
    }

}
