package translator;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Shows the machine translation match of the open segment.
 */
public class MatchBoard extends JScrollPane {

    private final JTextPane pane = new JTextPane();

    public MatchBoard() {
        pane.setEditable(false);
        setViewportView(pane);
    }

    /**
     * Shows a match from the named engine; name is how the match is labelled.
     */
    public void setMTMatch(String text, String engine, String name) {
        pane.setText(name + ": " + text);
        pane.setToolTipText(engine);
        pane.setCaretPosition(0);
    }

    public void clear() {
        pane.setText("");
        pane.setToolTipText(null);
    }
}
