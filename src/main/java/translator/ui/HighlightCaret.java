package translator.ui;

import javax.swing.text.DefaultCaret;

/**
 * A caret whose selection stays shown when its text component loses the focus.
 */
public class HighlightCaret extends DefaultCaret {

    @Override
    public void setSelectionVisible(boolean visible) {
        super.setSelectionVisible(true);
    }
}
