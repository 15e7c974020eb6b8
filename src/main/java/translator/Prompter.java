/*
 * Completes words in the target pane from a growing phrase list. getMTPhrases adds the words of
 * each machine translation, and the list is never cleared. Ctrl+Space runs complete(), which reads
 * the letters and digits just before the caret and inserts the rest of the first matching phrase.
 */
package translator;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * AutoText for the target pane: the words of machine translations are kept as phrases, and
 * Ctrl+Space completes the word before the caret with the first phrase that starts with it.
 */
public class Prompter {

    private final Set<String> phrases = new LinkedHashSet<>();

    public Prompter(JTextComponent target) {
        target.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), "autotext");
        target.getActionMap().put("autotext", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                complete(target);
            }
        });
    }

    /**
     * Keeps the words of a machine translation as phrases.
     */
    public void getMTPhrases(String text) {
        // Splits on runs of anything but letters and digits, keeping words of two or more
        // characters. "Hello, world-2" adds Hello and world. A word already kept stays in its
        // first place.
        for (String word : text.split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 1)
                phrases.add(word);
        }
    }

    private void complete(JTextComponent target) {
        Document doc = target.getDocument();
        int caret = target.getCaretPosition();
        try {
            String text = doc.getText(0, caret);
            int start = caret;
            // Walks back from the caret over letters and digits to find the start of the word
            // being typed.
            while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1)))
                start--;
            String prefix = text.substring(start);
            if (prefix.length() == 0)
                return;
            for (String phrase : phrases) {
                // Matching is case-sensitive and follows insertion order, and a phrase equal to
                // the prefix is skipped. With the caret after "wor" and phrases {Hello, world},
                // "ld" is inserted at the caret.
                if (phrase.startsWith(prefix) && phrase.length() > prefix.length()) {
                    doc.insertString(caret, phrase.substring(prefix.length()), null);
                    return;
                }
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(Prompter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
