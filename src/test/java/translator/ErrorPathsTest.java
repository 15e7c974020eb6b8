/*
 * Ordered tests on one editor started with an empty API key. The steps go from no key, to a
 * failing service, to the trial prompt limit. Each one changes static preferences or the fake's
 * status for the next, so the number of recorded requests carries across the steps.
 */
package translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static translator.Editor.button;
import static translator.Editor.chatPane;
import static translator.Editor.chatText;
import static translator.Editor.chats;
import static translator.Editor.click;
import static translator.Editor.view;
import static translator.Editor.waitFor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * What the user sees without an API key, when the service fails, and past the trial limit. This
 * class sends the prompts of a whole trial session.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ErrorPathsTest {

    @BeforeAll
    static void startEditor() throws Exception {
        // The empty value replaces the key that start would otherwise write.
        Editor.start("chatGPTAPIKey=");
    }

    /** Clicks Translate and waits until the request is over. */
    private static void translate() throws Exception {
        click("Translate");
        waitFor(() -> button(view.getTabView(), "New chat") != null);
    }

    @Test
    @Order(1)
    void withoutAKeyThePaneAsksForOne() throws Exception {
        translate();
        waitFor(() -> chatPane().getText().startsWith("Please set ChatGPT API key in Options!"));
        // Without a key, no request reaches the service.
        assertEquals(0, chats.size());
    }

    @Test
    @Order(2)
    void aServiceErrorIsShown() throws Exception {
        // The key is set directly in the static preferences, without going through the dialog.
        AppPreferences.chatGPTAPIKey = "test-key";
        Editor.chatStatus = 500;
        translate();
        waitFor(() -> chatPane().getText().startsWith("ChatGPT service is not available - java.io.IOException: Server returned HTTP response code: 500"));
        assertEquals(1, chats.size());
    }

    @Test
    @Order(3)
    void afterTenPromptsTheTrialLimitStopsTheRequests() throws Exception {
        Editor.chatStatus = 200;
        // Loops on the session counter rather than a fixed number of clicks, so whatever earlier
        // steps counted is taken into account.
        while (AppPreferences.countAIPrompts < 10)
            translate();
        int sent = chats.size();
        // Once the limit is reached, both Translate and Check are refused with a message at the
        // end of the pane. The wait shows that neither sends a request.
        translate();
        click("Check");
        assertTrue(chatText().endsWith("CT-L1 Linguist trial version limit in one session has been reached.\n\n"));
        Thread.sleep(300);
        assertEquals(sent, chats.size());
    }
}
