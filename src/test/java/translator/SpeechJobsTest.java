/*
 * Drives the speech features of the running editor in a fixed order. Each test builds on the chat
 * history, the speeches list of recorded speech requests and the saved files that the test before
 * it left. Editor.start applies preference overrides before the window opens, and each test sets
 * ttsSpeak to choose which text is spoken next.
 */
package translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static translator.Editor.button;
import static translator.Editor.chatPane;
import static translator.Editor.chatText;
import static translator.Editor.click;
import static translator.Editor.run;
import static translator.Editor.speeches;
import static translator.Editor.view;
import static translator.Editor.waitFor;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The AI-generated voice: replies, selections, sources and targets spoken through the speech
 * service, the saved files replayed, and a speech error shown.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpeechJobsTest {

    @BeforeAll
    static void startEditor() throws Exception {
        // These overrides turn speaking on and yield the nova voice and the tts-1-hd model that
        // the first test asserts.
        Editor.start("chatGPTSpeak=1", "ttsSpeak=3", "chatGPTVoiceTTS=4", "chatGPTModelTTS=1");
    }

    private static File[] savedSpeech() {
        // Only mp3 files in the editor's folder whose names start with speech count as saved
        // speech.
        return Editor.folder.listFiles((dir, name) -> name.startsWith("speech") && name.endsWith(".mp3"));
    }

    @Test
    @Order(1)
    void theReplyIsSpokenAndTheSameTextReplaysTheSavedFile() throws Exception {
        click("Translate");
        // Waits both for the speech request and for the New chat button to be present again.
        waitFor(() -> speeches.size() == 1 && button(view.getTabView(), "New chat") != null);
        assertEquals("Réponse: The printer is out of paper.", speeches.get(0).getString("input"));
        assertEquals("nova", speeches.get(0).getString("voice"));
        assertEquals("tts-1-hd", speeches.get(0).getString("model"));
        assertEquals(1, savedSpeech().length);
        // The saved file holds the 10 bytes the test expects from the speech response.
        assertEquals(10, savedSpeech()[0].length());

        click("Translate");
        waitFor(() -> Editor.chats.size() == 1 && button(view.getTabView(), "New chat") != null);
        // The pause leaves time for any late request; the count staying at one shows that the same
        // reply was replayed from the saved file instead of being sent again.
        Thread.sleep(500);
        assertEquals(1, speeches.size());
    }

    @Test
    @Order(2)
    void aSelectionInTheChatPaneIsSpoken() throws Exception {
        AppPreferences.ttsSpeak = 2;
        // Selecting rint, part of printer, sends the whole word, as the assertion shows.
        Editor.selectInChat("rint");
        waitFor(() -> speeches.size() == 2);
        assertEquals("printer", speeches.get(1).getString("input"));
    }

    @Test
    @Order(3)
    void theSourceIsSpokenOnOpeningAndTheTargetOnLeaving() throws Exception {
        // With ttsSpeak at 0, opening a row speaks its source; with 1, leaving a row speaks the
        // target it had.
        AppPreferences.ttsSpeak = 0;
        Editor.openRow(1);
        waitFor(() -> speeches.size() == 3);
        assertEquals("Press the green button to continue.", speeches.get(2).getString("input"));

        AppPreferences.ttsSpeak = 1;
        run(() -> view.getTargetPane().setText("Appuyez"));
        Editor.openRow(2);
        waitFor(() -> speeches.size() == 4);
        assertEquals("Appuyez", speeches.get(3).getString("input"));
    }

    @Test
    @Order(4)
    void aSpeechErrorIsAppendedToTheChat() throws Exception {
        // The next speech request answers with status 429, and ttsSpeak 2 makes the selection the
        // text that is spoken.
        Editor.speechStatus = 429;
        AppPreferences.ttsSpeak = 2;
        Editor.selectInChat("paper");
        waitFor(() -> chatPane().getText().contains("Connection error 429 - too many requests in a short period of time."));
        // The error is appended after the earlier reply instead of replacing it.
        assertTrue(chatText().startsWith("Réponse: The printer is out of paper."));
    }
}
