/*
 * Shared harness for the UI tests. start brings up an HTTP server on a free local port that
 * answers chat and speech requests, writes a preferences file that points the editor at it, copies
 * the sample resources to a temporary folder and opens the main window. The handlers run on the
 * server's threads and append each request body to thread-safe lists. The status and delay fields
 * are volatile, so tests can change the fake's behaviour between steps. The other helpers run
 * Swing work on the event thread, poll conditions there, and find components by type and text.
 */
package translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: a fake chat-completions and speech service on 127.0.0.1 that records each request,
 * and the editor started through MainView.main on a copy of the sample file, pointed at it.
 */
final class Editor {

    /**
     * Each request body received, in arrival order. A copy-on-write list lets the server threads
     * add entries while tests read them.
     */
    static final List<JSONObject> chats = new CopyOnWriteArrayList<>();
    static final List<JSONObject> speeches = new CopyOnWriteArrayList<>();
    /**
     * The HTTP status each fake handler answers with. Tests raise it to simulate a failing
     * service.
     */
    static volatile int chatStatus = 200;
    static volatile int speechStatus = 200;
    /**
     * Milliseconds the chat handler sleeps before answering, which keeps a request in progress for
     * that long.
     */
    static volatile int chatDelay = 0;
    static File folder;
    static MainView view;

    /**
     * Writes the preferences file (the fake service, a key unless one is given, and the extra
     * key=value pairs), then starts the editor on the sample file and its glossary.
     */
    static MainView start(String... preferences) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/chat/completions", ex -> {
            // The request is logged before the delay, so a test sees it counted while the reply is
            // still pending.
            JSONObject request = read(ex, chats);
            try {
                Thread.sleep(chatDelay);
            } catch (InterruptedException e) {
                // Restores the interrupt flag after the sleep is cut short.
                Thread.currentThread().interrupt();
            }
            JSONArray messages = request.getJSONArray("messages");
            // The reply echoes the last message after its first line break. For example, "Please
            // rephrase this French\nFermez le capot." gives "Réponse: Fermez le capot.". A message
            // with no line break is echoed whole, because indexOf returns -1 and the substring
            // starts at 0.
            String last = messages.getJSONObject(messages.length() - 1).getString("content");
            String reply = "Réponse: " + last.substring(last.indexOf('\n') + 1);
            // Every reply reports 7 total tokens, which is the figure the settings dialog test
            // expects.
            String body = new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                    .put("message", new JSONObject().put("role", "assistant").put("content", reply))))
                    .put("usage", new JSONObject().put("total_tokens", 7)).toString();
            answer(ex, chatStatus, body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/v1/audio/speech", ex -> {
            // Speech requests are only logged and get a fixed ten-byte body.
            read(ex, speeches);
            answer(ex, speechStatus, new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
        });
        server.start();

        Properties p = new Properties();
        // Points the editor at this server's port.
        p.setProperty("chatGPTURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
        p.setProperty("chatGPTAPIKey", "test-key");
        // Each extra argument is split at its first '='. So "chatGPTAPIKey=" replaces the key set
        // above with an empty value, and a value may itself contain '='.
        for (String pref : preferences)
            p.setProperty(pref.substring(0, pref.indexOf('=')), pref.substring(pref.indexOf('=') + 1));
        // The file is written under user.home, the same file OptionsJobsTest reads back after the
        // editor saves.
        File home = new File(System.getProperty("user.home"));
        home.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(home, "translator.properties"))) {
            p.store(out, null);
        }
        // A fresh temporary folder, so each start edits its own copies of the resources.
        folder = Files.createTempDirectory("editor").toFile();
        File xlf = copy("sample.xlf");
        MainView.main(new String[] {xlf.getPath(), copy("glossary.txt").getPath()});
        // Takes any showing main window as the view, polling for up to ten seconds.
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof MainView && w.isShowing())
                    view = (MainView) w;
            return view != null;
        });
        return view;
    }

    private static File copy(String name) throws Exception {
        File f = new File(folder, name);
        // Resources are taken from the root of the test class path. A missing one leaves in null,
        // and Files.copy then throws.
        try (InputStream in = Editor.class.getResourceAsStream("/" + name)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    private static JSONObject read(HttpExchange ex, List<JSONObject> log) throws java.io.IOException {
        JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        log.add(request);
        return request;
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
        // The content length goes in the headers before the body is written.
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The content of the message of a role in a recorded chat request, or null. */
    static String message(JSONObject request, String role) {
        JSONArray messages = request.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++)
            if (messages.getJSONObject(i).getString("role").equals(role))
                return messages.getJSONObject(i).getString("content");
        return null;
    }

    /**
     * Runs the task on the event thread and waits for it. An exception it throws is rethrown on
     * the calling thread. An Error thrown in the task instead surfaces from invokeAndWait wrapped
     * in an InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    static void run(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /** Waits up to ten seconds for a condition checked on the event thread. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms. The deadline is checked only after a failed check, so a condition
        // that is already true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first search in component order. It returns the first match, so a matching container
     * is returned before any of its children.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c)))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) {
        // Matches the exact button text and returns null when no button has it.
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Clicks a button of the CT-L1 Linguist tab. */
    static void click(String text) throws Exception {
        // Runs synchronously on the event thread, so the click's listeners have run by the time it
        // returns. A request the click starts may still be in progress.
        run(() -> button(view.getTabView(), text).doClick());
    }

    /** Clicks a button later, so that a modal dialog it opens does not block. */
    static void clickLater(Container root, String text) {
        SwingUtilities.invokeLater(() -> button(root, text).doClick());
    }

    /** Waits for the showing dialog of that title. */
    static javax.swing.JDialog dialog(String title) throws Exception {
        AtomicReference<javax.swing.JDialog> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof javax.swing.JDialog && w.isShowing() && title.equals(((javax.swing.JDialog) w).getTitle()))
                    found.set((javax.swing.JDialog) w);
            return found.get() != null;
        });
        return found.get();
    }

    /** Clicks a menu item of the main window, later, so that a modal dialog it opens does not block. */
    static void menu(String text) {
        SwingUtilities.invokeLater(() -> {
            // Only the top-level items of each menu are searched, and every item whose text
            // matches is clicked. Null entries, which getItem returns for separators, are skipped.
            for (int i = 0; i < view.getJMenuBar().getMenuCount(); i++) {
                JMenu m = view.getJMenuBar().getMenu(i);
                for (int j = 0; j < m.getItemCount(); j++)
                    if (m.getItem(j) != null && text.equals(m.getItem(j).getText()))
                        m.getItem(j).doClick();
            }
        });
    }

    /** Selects part of the chat pane's text with the mouse. */
    static void selectInChat(String text) throws Exception {
        run(() -> {
            // Selects the first occurrence of text. The mouse release that follows reaches the
            // pane's listeners as if the user had dragged over it.
            int i = chatPane().getText().indexOf(text);
            chatPane().select(i, i + text.length());
            chatPane().dispatchEvent(new java.awt.event.MouseEvent(chatPane(), java.awt.event.MouseEvent.MOUSE_RELEASED,
                    System.currentTimeMillis(), 0, 5, 5, 1, false, java.awt.event.MouseEvent.BUTTON1));
        });
    }

    static javax.swing.JTable table() {
        // The first table found in the project view.
        return find(view.getProjectView(), javax.swing.JTable.class, t -> true);
    }

    /** Selects a row of the segment table, which opens its segment. */
    static void openRow(int row) throws Exception {
        run(() -> table().setRowSelectionInterval(row, row));
    }

    static JTextPane chatPane() {
        return (JTextPane) view.getResourceView().getChatGPT().getChatPane();
    }

    static String chatText() throws Exception {
        return onEdt(() -> chatPane().getText());
    }
}
