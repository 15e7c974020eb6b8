/*
 * Runs the Translate, Transfer, New chat, Next segment, Open and Resources menu commands in the
 * editor window, in a fixed order. Each test relies on the chat history, the current row and the
 * table state that the previous test left. The chats list records the requests sent to the chat
 * service, so its size shows whether a command reached the service or was answered from the cache.
 * Editor.start sets the glossary and automatic-transfer preferences before the window is built.
 */
package translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static translator.Editor.chatPane;
import static translator.Editor.chatText;
import static translator.Editor.chats;
import static translator.Editor.click;
import static translator.Editor.menu;
import static translator.Editor.message;
import static translator.Editor.onEdt;
import static translator.Editor.run;
import static translator.Editor.view;
import static translator.Editor.waitFor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;


import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Translate and Transfer buttons, New chat, Next segment and the Resources menu, as a user
 * runs them in the window that main() builds.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TranslateJobsTest {

    /**
     * The reply expected for the first segment's source, reused where later steps transfer it or
     * show it.
     */
    private static final String REPLY = "Réponse: The printer is out of paper.";

    @BeforeAll
    static void startEditor() throws Exception {
        // Requests draw phrases from the glossary resource named glossary, and autoTransferMT=GPT
        // puts the reply straight into the target.
        Editor.start("chatGPTGlossary=glossary", "autoTransferMT=GPT");
    }

    @Test
    @Order(1)
    void translateSendsSourceAndGlossaryTermsThenShowsAndTransfersTheReply() throws Exception {
        click("Translate");
        // With automatic transfer, the reply reaches the target pane without Transfer being
        // pressed.
        waitFor(() -> view.getTargetPane().getText().equals(REPLY));
        JSONObject request = chats.get(0);
        assertEquals("Translate from English into French:\nThe printer is out of paper.", message(request, "user"));
        // Glossary targets go in the assistant message as a list of quoted phrases separated by
        // commas.
        assertEquals("\n- Use the following phrases: \"imprimante\", \"papier\", \"bouton\"", message(request, "assistant"));
        assertTrue(chatText().startsWith(REPLY));
        assertTrue(onEdt(() -> Editor.find(view.getMatchBoard(), javax.swing.JTextPane.class, p -> true).getText()).contains(REPLY));
        // Column 3 of the segment table shows the match type, which is MT once the reply is
        // transferred.
        assertEquals("MT", onEdt(() -> Editor.table().getValueAt(0, 3)));

        // The reply's words are AutoText phrases: Ctrl+Space completes "pap" to "paper".
        run(() -> {
            view.getTargetPane().setText("pap");
            view.getTargetPane().setCaretPosition(3);
            view.getTargetPane().getActionMap().get("autotext").actionPerformed(new ActionEvent(view.getTargetPane(), 0, ""));
        });
        assertEquals("paper", onEdt(() -> view.getTargetPane().getText()));

        // The same request again is answered from the cache.
        click("Translate");
        waitFor(() -> chatPane().getText().startsWith(REPLY) && Editor.button(view.getTabView(), "New chat") != null);
        // The pause lets any second request arrive; chats staying at one shows that the cache
        // answered.
        Thread.sleep(300);
        assertEquals(1, chats.size());
    }

    @Test
    @Order(2)
    void transferReplacesTheTargetAndTheTableShowsMT() throws Exception {
        Editor.openRow(2);
        // Row 2 opens with a target it already had.
        assertEquals("Fermez le capot.", onEdt(() -> view.getTargetPane().getText()));
        click("Transfer");
        assertEquals(REPLY, onEdt(() -> view.getTargetPane().getText()));
        // The table's match column changes after the transfer, so the test waits for it instead of
        // reading it at once.
        waitFor(() -> "MT".equals(Editor.table().getValueAt(2, 3)));
        // Leaving the segment stores the target in its unit, and keeps the match.
        Editor.openRow(1);
        assertEquals(REPLY, onEdt(() -> Editor.table().getValueAt(2, 2)));
        assertEquals("MT", onEdt(() -> Editor.table().getValueAt(2, 3)));

        // A target that the user edits loses its match when the segment is left.
        Editor.openRow(0);
        run(() -> {
            view.getTargetPane().selectAll();
            view.getTargetPane().replaceSelection("Imprimante vide.");
        });
        Editor.openRow(1);
        assertEquals("Imprimante vide.", onEdt(() -> Editor.table().getValueAt(0, 2)));
        // Column 2 holds the stored target and column 3 the match, which the manual edit emptied.
        assertEquals("", onEdt(() -> Editor.table().getValueAt(0, 3)));
    }

    @Test
    @Order(3)
    void newChatClearsThePane() throws Exception {
        click("New chat");
        assertEquals("", chatText());
    }

    @Test
    @Order(4)
    void searchSelectionTranslatesTheSelectionWithoutGlossary() throws Exception {
        run(() -> {
            view.getSourcePane().requestFocusInWindow();
            // Characters 20 to 25 of the current source hold green, as the request below shows.
            view.getSourcePane().select(20, 25);
        });
        // The menu command uses the selection, so the test waits until the source pane owns focus
        // before using the menu.
        waitFor(() -> view.getSourcePane().isFocusOwner());
        menu("Search selection");
        waitFor(() -> chats.size() == 2);
        assertEquals("Translate from English into French:\ngreen", message(chats.get(1), "user"));
        // A selection search sends no glossary phrases, so the assistant message is empty.
        assertEquals("", message(chats.get(1), "assistant"));
        waitFor(() -> chatPane().getText().startsWith("Réponse: green"));
    }

    @Test
    @Order(5)
    void largerAndSmallerFontResizeTheChatPane() throws Exception {
        int size = onEdt(() -> chatPane().getFont().getSize());
        menu("Larger font");
        // Each font command changes the chat pane's font size by one point.
        waitFor(() -> chatPane().getFont().getSize() == size + 1);
        menu("Smaller font");
        waitFor(() -> chatPane().getFont().getSize() == size);
    }

    @Test
    @Order(6)
    void nextSegmentSendsTheAutomaticPromptForTheNewSource() throws Exception {
        // Action 1 makes moving to the next segment send the translate prompt; the value is set
        // back to 0 at the end for the tests that follow.
        AppPreferences.chatGPTAction = 1;
        menu("Next segment");
        waitFor(() -> chats.size() == 3);
        // The prompt uses the source of row 2, the row after row 1, which the Transfer test left
        // current.
        assertEquals("Translate from English into French:\nClose the cover before printing.", message(chats.get(2), "user"));
        AppPreferences.chatGPTAction = 0;
    }

    @Test
    @Order(7)
    void theLinguistTabClosesAndOpensAgain() throws Exception {
        menu("CT-L1 Linguist");
        waitFor(() -> view.getTabView().indexOfTab("CT-L1 Linguist") == -1);
        // Closing the tab also drops the resource view's chat component, and reopening the tab
        // brings the chat component back along with its Translate button.
        assertNull(onEdt(() -> view.getResourceView().getChatGPT()));
        menu("CT-L1 Linguist");
        waitFor(() -> view.getTabView().indexOfTab("CT-L1 Linguist") != -1);
        assertFalse(onEdt(() -> Editor.button(view.getTabView(), "Translate") == null));
    }

    @Test
    @Order(8)
    void openClearsTheLinguistThenOpensTheChosenFile() throws Exception {
        File next = new File(Editor.folder, "next.xlf");
        Files.writeString(next.toPath(), "<xliff version=\"1.2\"><file source-language=\"en\" target-language=\"de-DE\"><body>"
                + "<trans-unit id=\"1\"><source>Open the lid.</source><target/></trans-unit></body></file></xliff>");
        menu("Open...");
        JFileChooser[] chooser = new JFileChooser[1];
        // The chooser opens in its own window, so each window that is showing, other than the main
        // one, is searched for it.
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w != view)
                    chooser[0] = Editor.find(w, JFileChooser.class, c -> true);
            return chooser[0] != null;
        });
        run(() -> {
            chooser[0].setSelectedFile(next);
            chooser[0].approveSelection();
        });
        // Opening is done when the new file's only source fills the source pane; by then the chat
        // is cleared and the table holds one row.
        waitFor(() -> view.getSourcePane().getText().equals("Open the lid."));
        assertEquals("", chatText());
        assertEquals(1, onEdt(() -> Editor.table().getRowCount()));
        click("Translate");
        waitFor(() -> chats.size() == 4);
        // The file's de-DE target language turns the prompt into German, and the new text is sent
        // as a fresh request.
        assertEquals("Translate from English into German:\nOpen the lid.", message(chats.get(3), "user"));
    }
}
