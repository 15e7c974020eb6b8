package translator;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import translator.ai.ChatGPT;
import translator.web.AmazonTTS;

/**
 * The editor's resources: the glossaries and the CT-L1 Linguist tab.
 */
public class ResourceView {

    private final MainView mainView;
    private final List<GlossaryResource> glossaries = new ArrayList<>();
    private ChatGPT chatGPT;

    public ResourceView(MainView mainView) {
        this.mainView = mainView;
    }

    /**
     * -1 closes the CT-L1 Linguist service; any other value starts it with its tab, unless it
     * runs already.
     */
    public void setChatGPTService(int service) {
        if (service == -1) {
            chatGPT = null;
        } else if (chatGPT == null) {
            chatGPT = new ChatGPT();
            chatGPT.setMainView(mainView);
        }
    }

    /**
     * The CT-L1 Linguist resource, or null while it is closed.
     */
    public ChatGPT getChatGPT() {
        return chatGPT;
    }

    public void addGlossary(File file) throws IOException {
        glossaries.add(new GlossaryResource(file));
    }

    public List<GlossaryResource> getGlossaries() {
        return glossaries;
    }

    public GlossaryResource getGlossary(String name) {
        for (GlossaryResource glossary : glossaries) {
            if (glossary.getName().equals(name))
                return glossary;
        }
        return null;
    }

    /**
     * This program has no Amazon Polly service.
     */
    public AmazonTTS getAmazonTTSService() {
        return null;
    }

    /**
     * Speaks text with the AI-generated voice when that voice is chosen.
     */
    public void speak(String text) {
        if (AppPreferences.chatGPTSpeak == 1 && chatGPT != null && text.trim().length() > 0)
            chatGPT.talk(text);
    }

    public void search(String text) {
        if (chatGPT != null)
            chatGPT.search(text, null);
    }

    public void plusResource() {
        if (chatGPT != null)
            chatGPT.plusResource();
    }

    public void minusResource() {
        if (chatGPT != null)
            chatGPT.minusResource();
    }

    /**
     * Opens a page in the desktop's browser.
     */
    public static void browse(URI uri) {
        try {
            Desktop.getDesktop().browse(uri);
        } catch (IOException | UnsupportedOperationException ex) {
            Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, "Cannot open " + uri, ex);
        }
    }
}
