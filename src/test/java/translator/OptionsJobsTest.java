/*
 * Ordered tests for the settings dialog, opened from the tab's Options button and from the main
 * Options dialog, on one editor started with the default test preferences. Each dialog is modal,
 * so it is opened with invokeLater and then found by its title. Fields are found by their current
 * text, so the tests rely on the key still being test-key. Later tests click the Render caption
 * that the first test sets up.
 */
package translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static translator.Editor.button;
import static translator.Editor.chatPane;
import static translator.Editor.clickLater;
import static translator.Editor.dialog;
import static translator.Editor.find;
import static translator.Editor.onEdt;
import static translator.Editor.run;
import static translator.Editor.view;
import static translator.Editor.waitFor;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The CT-L1 Linguist's settings dialog, from its tab and from the Options dialog, and the
 * preferences kept for the next start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OptionsJobsTest {

    private static final String TITLE = "CT-L1 Linguist powered by ChatGPT API";

    @BeforeAll
    static void startEditor() throws Exception {
        Editor.start();
    }

    private static JDialog openSettings() throws Exception {
        // The dialog is modal, so the click is queued rather than run and waited for, which would
        // block.
        clickLater(view.getTabView(), "Options");
        return dialog(TITLE);
    }

    /**
     * Finds a field by its current text, so it is found only while it still holds that value.
     */
    private static JTextField field(JDialog dialog, String text) {
        return find(dialog, JTextField.class, f -> text.equals(f.getText()));
    }

    @Test
    @Order(1)
    void okStoresTheSettingsAndTheCaptionsFollow() throws Exception {
        JDialog dialog = openSettings();
        assertNotNull(field(dialog, "test-key"));
        // The surrounding spaces are deliberate: the stored prompt is trimmed, and its starred
        // word becomes the caption, so a Render button shows the prompt as its tooltip.
        run(() -> field(dialog, "Translate from {source} into {target}:").setText(" *Render* into {target}: "));
        run(() -> button(dialog, "OK").doClick());
        assertFalse(dialog.isShowing());
        assertEquals("*Render* into {target}:", AppPreferences.chatGPTPromptTranslate);
        assertEquals("*Render* into {target}:", onEdt(() -> button(view.getTabView(), "Render").getToolTipText()));
    }

    @Test
    @Order(2)
    void cancelEscapeAndClosingDiscardTheChanges() throws Exception {
        JDialog dialog = openSettings();
        // Cancel, Escape and closing the window are tried in turn, and each time the changed key
        // must be dropped.
        run(() -> field(dialog, "test-key").setText("changed"));
        run(() -> button(dialog, "Cancel").doClick());

        JDialog again = openSettings();
        run(() -> {
            JTextField key = field(again, "test-key");
            key.setText("changed");
            // Escape is dispatched to the key field itself and must close the dialog without
            // saving.
            key.dispatchEvent(new KeyEvent(key, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        });
        assertFalse(again.isShowing());

        JDialog third = openSettings();
        run(() -> {
            field(third, "test-key").setText("changed");
            third.dispatchEvent(new WindowEvent(third, WindowEvent.WINDOW_CLOSING));
        });
        assertFalse(third.isShowing());
        assertEquals("test-key", AppPreferences.chatGPTAPIKey);
    }

    @Test
    @Order(3)
    void theTokensOfThisSessionAreShown() throws Exception {
        // Render is the caption set in test 1. The fake reports 7 tokens for each reply, which is
        // the total the label is expected to show.
        Editor.click("Render");
        waitFor(() -> chatPane().getText().startsWith("Réponse: "));
        JDialog dialog = openSettings();
        assertNotNull(find(dialog, JLabel.class, l -> l.getText().equals("Total number of tokens in this session: 7")));
        run(() -> button(dialog, "Cancel").doClick());
    }

    @Test
    @Order(4)
    void theOptionsDialogOpensTheSameSettings() throws Exception {
        Editor.menu("Options...");
        JDialog options = dialog("Options");
        clickLater(options, "CT-L1 Linguist...");
        JDialog settings = dialog(TITLE);
        // Opened from Options, the settings dialog is owned by the Options dialog.
        assertSame(options, settings.getOwner());
        run(() -> button(settings, "Cancel").doClick());
        run(() -> button(options, "OK").doClick());
    }

    @Test
    @Order(5)
    void aKeySetInOptionsIsThereAtTheNextStart() throws Exception {
        JDialog dialog = openSettings();
        run(() -> field(dialog, "test-key").setText("new-key"));
        run(() -> button(dialog, "OK").doClick());
        // Closing the main window writes the preferences file, which is read back below.
        run(() -> view.dispatchEvent(new WindowEvent(view, WindowEvent.WINDOW_CLOSING)));
        String saved = Files.readString(new File(System.getProperty("user.home"), "translator.properties").toPath());
        // The trial counters must not be written to the file.
        assertFalse(saved.contains("countAIPrompts") || saved.contains("isTrialVersion"));
        // The key is cleared first, so the value after load can only come from the saved file.
        AppPreferences.chatGPTAPIKey = "";
        AppPreferences.load();
        assertEquals("new-key", AppPreferences.chatGPTAPIKey);
    }
}
