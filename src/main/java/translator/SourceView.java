package translator;

import java.awt.Font;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * The source pane of the open segment, with the AutoText prompter and the recorded selections.
 */
public class SourceView extends JScrollPane {

    private final JTextPane pane = new JTextPane();
    private final Prompter prompter;
    private final Set<String> selectedWords = new LinkedHashSet<>();

    public SourceView(JTextPane targetPane) {
        prompter = new Prompter(targetPane);
        pane.setEditable(false);
        pane.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));
        setViewportView(pane);
    }

    public JTextPane getPane() {
        return pane;
    }

    public Prompter getPrompter() {
        return prompter;
    }

    /**
     * Records a selection; one already recorded is kept once.
     */
    public void addSelectedWord(String word, boolean auto) {
        selectedWords.add(word);
    }

    /**
     * The recorded selections, one a line.
     */
    public String getRecordedSelectionContext() {
        return String.join("\n", selectedWords);
    }
}
