/*
 * Ordered UI tests on one editor, started with custom M1 and M6 prompts and selection recording
 * on, with segment row 2 open. Each test builds on what the previous ones left behind: the number
 * of recorded chat requests, the chat pane text, the recorded selection context and whether the
 * service is paused. Running one test alone or in another order changes the expected counts and
 * texts. The fake service replies with "Réponse: " plus the last message after its first line
 * break, and the pane assertions match that.
 */
package translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static translator.Editor.button;
import static translator.Editor.chatPane;
import static translator.Editor.chatText;
import static translator.Editor.chats;
import static translator.Editor.click;
import static translator.Editor.message;
import static translator.Editor.onEdt;
import static translator.Editor.run;
import static translator.Editor.view;
import static translator.Editor.waitFor;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Check and M buttons, typing in the chat pane, selecting in it, and its popup menu.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatJobsTest {

    @BeforeAll
    static void startEditor() throws Exception {
        // M1 and M6 give the prompts whose captions the first test checks. The three selection
        // preferences turn on the recording that tests 5 and 6 depend on.
        Editor.start("chatGPTPromptM1=Please *rephrase* this {target}", "chatGPTPromptM6=Shorten {source}",
                "selectionRecording=true", "autoSelectionRecording=true", "selectionRecordingContext=true");
        // Row 2 is the segment whose English source and French target the Check request quotes.
        Editor.openRow(2);
    }

    /**
     * Dispatches a bare key press with no modifiers straight to the chat pane on the event thread,
     * so focus doesn't matter.
     */
    private static void key(int code) throws Exception {
        run(() -> chatPane().dispatchEvent(new KeyEvent(chatPane(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    }

    @Test
    @Order(1)
    void captionsComeFromStarredWordsOrTheFirstWordAndTheThirdRowShowsForM6() throws Exception {
        // Rephrase comes from the starred word of M1 and Shorten from the first word of M6, while
        // M2 and M10 keep their numbered captions.
        for (String caption : new String[] {"Translate", "Check", "Rephrase", "M2", "Shorten", "M10"})
            assertTrue(onEdt(() -> button(view.getTabView(), caption).isShowing()), caption);
        assertEquals("Please *rephrase* this {target}", onEdt(() -> button(view.getTabView(), "Rephrase").getToolTipText()));
    }

    @Test
    @Order(2)
    void checkSendsSourceAndTargetLabelledByLanguage() throws Exception {
        click("Check");
        waitFor(() -> chats.size() == 1);
        assertEquals("Check this French translation of the English text:\n\nEnglish text:\nClose the cover before printing.\nFrench text:\nFermez le capot.",
                message(chats.get(0), "user"));
        waitFor(() -> chatPane().getText().startsWith("Réponse: "));
    }

    @Test
    @Order(3)
    void mButtonWithTargetSendsTheTargetOnly() throws Exception {
        click("Rephrase");
        waitFor(() -> chats.size() == 2);
        // The stars are dropped and {target} becomes the language name, with the target text on
        // the next line. The fake echoes what follows the first line break, so the reply is
        // "Réponse: Fermez le capot.".
        assertEquals("Please rephrase this French\nFermez le capot.", message(chats.get(1), "user"));
        // The pane holds only this reply, so the earlier Check answer is no longer shown.
        waitFor(() -> chatPane().getText().equals("Réponse: Fermez le capot.\n\n"));
    }

    @Test
    @Order(4)
    void enterSendsTheLastLineWithThePreviousReplyAndUpDownRecallIt() throws Exception {
        run(() -> chatPane().replaceSelection("Shorter please"));
        // The caret is moved to the end so that Enter takes the typed line as the last line.
        run(() -> chatPane().setCaretPosition(chatPane().getDocument().getLength()));
        key(KeyEvent.VK_ENTER);
        waitFor(() -> chats.size() == 3);
        assertEquals("Shorter please", message(chats.get(2), "user"));
        // The previous reply goes along as the assistant message, so the service gets the exchange
        // so far.
        assertEquals("Réponse: Fermez le capot.", message(chats.get(2), "assistant"));
        waitFor(() -> chatPane().getText().endsWith("Shorter please\n\nRéponse: Shorter please\n\n"));
        // The earlier reply stays at the top and the new exchange is appended below it.
        assertTrue(chatText().startsWith("Réponse: Fermez le capot."));

        // Up puts the last sent line back as the pane's last line, and Down takes it out again.
        key(KeyEvent.VK_UP);
        assertTrue(chatText().endsWith("\nShorter please"));
        key(KeyEvent.VK_DOWN);
        assertTrue(chatText().endsWith("Réponse: Shorter please\n\n"));
    }

    @Test
    @Order(5)
    void manualSelectionIsGrabbedIntoTheTargetAndRecorded() throws Exception {
        // With the target caret at the end, the grabbed word is appended after the existing text.
        run(() -> view.getTargetPane().setCaretPosition(view.getTargetPane().getDocument().getLength()));
        // Selecting part of a word grabs the whole word: "horte" yields "Shorter", which also
        // becomes the recorded context.
        Editor.selectInChat("horte");
        assertEquals("Fermez le capot.Shorter", onEdt(() -> view.getTargetPane().getText()));
        assertEquals("Shorter", onEdt(() -> view.getSourceView().getRecordedSelectionContext()));
    }

    @Test
    @Order(6)
    void automaticSelectionSendsTheAutomaticPromptWithTheRecordedContext() throws Exception {
        // With these static preferences, a mouse selection sends a prompt at once. The expected
        // message shows the check prompt with the selected text, and the context recorded in test
        // 5 is sent as the assistant message.
        AppPreferences.chatGPTAction = 2;
        AppPreferences.chatGPTDefaultPrompt = 1;
        Editor.selectInChat("Fermez");
        waitFor(() -> chats.size() == 4);
        assertEquals("Check this French translation of the English text:\nFermez", message(chats.get(3), "user"));
        assertEquals("In the following context:\nShorter", message(chats.get(3), "assistant"));
        // Set back because preferences are static and shared with the tests that follow.
        AppPreferences.chatGPTAction = 0;
    }

    /**
     * Opens the chat pane's popup with a right-button press flagged as a popup trigger. It then
     * searches the selected menu path for an item with that text and returns null if none matches.
     * Each popup item is expected to be a check-box item.
     */
    private static JCheckBoxMenuItem popupItem(String text) throws Exception {
        run(() -> chatPane().dispatchEvent(new MouseEvent(chatPane(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
        return onEdt(() -> {
            for (MenuElement path : javax.swing.MenuSelectionManager.defaultManager().getSelectedPath())
                if (path instanceof JPopupMenu)
                    for (MenuElement item : path.getSubElements())
                        if (((JCheckBoxMenuItem) item).getText().equals(text))
                            return (JCheckBoxMenuItem) item;
            return null;
        });
    }

    @Test
    @Order(7)
    void popupHidesTheButtonsAndPausesTheService() throws Exception {
        JCheckBoxMenuItem hide = popupItem("Hide buttons");
        run(hide::doClick);
        // Hidden buttons are no longer in the tab, so the search finds nothing. A fresh popup then
        // toggles them back.
        assertEquals(null, onEdt(() -> button(view.getTabView(), "Translate")));
        JCheckBoxMenuItem show = popupItem("Hide buttons");
        run(show::doClick);
        waitFor(() -> button(view.getTabView(), "Translate").isShowing());

        JCheckBoxMenuItem pause = popupItem("Pause AI service");
        run(pause::doClick);
        click("Translate");
        // With the service paused, Translate sends nothing, and after a short wait the count is
        // still four.
        Thread.sleep(500);
        assertEquals(4, chats.size());
    }

    @Test
    @Order(8)
    void anotherPromptButtonIsIgnoredWhileARequestRuns() throws Exception {
        // Unpauses the service that test 7 left paused. The delay keeps the Check request running
        // while Rephrase is clicked.
        run(popupItem("Pause AI service")::doClick);
        Editor.chatDelay = 1000;
        click("Check");
        waitFor(() -> chats.size() == 5);
        // Past the progress timer's second tick, and the reply still on its way.
        Thread.sleep(500);
        click("Rephrase");
        // New chat shows up once the running request has finished.
        waitFor(() -> button(view.getTabView(), "New chat") != null);
        Thread.sleep(500);
        // Only the Check request reached the service, so the Rephrase click during it was dropped.
        assertEquals(5, chats.size());
    }
}
