package translator;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The target pane of the open segment. Any change of its text marks the segment as edited.
 */
public class TargetView extends JScrollPane {

    private final JTextPane pane = new JTextPane();
    private boolean edited;

    public TargetView(MainView mainView) {
        pane.setFont(new Font(AppPreferences.tfontname, Font.PLAIN, AppPreferences.tfontsize));
        pane.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }

            private void changed() {
                edited = true;
                // The segment table shows the match that a change may set or clear.
                SwingUtilities.invokeLater(() -> mainView.getProjectView().repaint());
            }
        });
        setViewportView(pane);
    }

    public JTextPane getPane() {
        return pane;
    }

    /**
     * Inserts text at the caret, replacing the selection.
     */
    public void grabSelection(String text) {
        pane.replaceSelection(text);
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }
}
