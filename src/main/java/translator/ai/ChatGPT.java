/*
 * Adds a chat-assistant tab that sends prompts built from the editor's source and target panes, or
 * from typed text, to a chat API, and shows the replies in a styled chat pane. `setMainView`
 * creates the chat pane, the button grid and the tab, so `translate`, `chat` and `promptChat`
 * depend on it having run. Each request first fills the `{source}` and `{target}` placeholders
 * with language names and rebuilds the role-keyed `contexts` map. `prompt` then calls the API,
 * optionally through a cache, and writes the reply into the shared `result` field. Completion code
 * shows `result` in the pane, offers it to the match board and prompter, and may copy it into the
 * target pane. While a call is running, `canLook` is false and new requests are dropped; the pause
 * preference blocks them too.
 */
package translator.ai;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.GlossaryResource;
import translator.LanguageCodes;
import translator.MainView;
import translator.MatchBoard;
import translator.MySwingWorker;
import translator.Options;
import translator.Prompter;
import translator.ScrollPaneWatermark;
import translator.SourceView;
import translator.TabView;
import translator.TargetView;
import translator.XMLHelper;
import translator.ui.Colors;
import translator.ui.GridPanel;
import translator.ui.HighlightCaret;
import translator.ui.UITools;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * Implements the `DefaultResource` hooks the main window calls: `setMainView` to build the UI,
 * `search` to translate a key, `closeResource` to drop the tab, and `minusResource` and
 * `plusResource` to change the font size.
 */
public class ChatGPT extends DefaultResource {
    /**
     * Used as the tab title when the tab is added, as the key when `closeResource` removes it, and
     * as the start of the options dialog title.
     */
    private String resourceName = "CT-L1 Linguist";
    /**
     * Every network call goes through this object: `chat` for text replies, `speak` for audio, and
     * `closeConnection` or `closeAudioConnection` after each request.
     */
    private ChatGPTAPI api;
    private MainView topui;
    private JPopupMenu pop;
    private TabView tview;
    private SourceView sourceview;
    private GridPanel mainPanel;
    private JPanel buttonPanel;
    /**
     * Holds the transcript and also takes typed input. Enter sends the text after the last
     * newline, so the last line always works as the input line.
     */
    private JTextPane chatPane;
    private JButton translateButton;
    private JButton correctButton;
    private JButton newChatButton;

    /**
     * Ten custom-prompt buttons. `mButton1` to `mButton5` always fill the second grid row.
     * `mButton6` to `mButton10` are added as a third row only while at least one of the M6 to M10
     * prompt preferences is non-empty.
     */
    private JButton mButton1;
    private JButton mButton2;
    private JButton mButton3;
    private JButton mButton4;
    private JButton mButton5;
    private JButton mButton6;
    private JButton mButton7;
    private JButton mButton8;
    private JButton mButton9;
    private JButton mButton10;

    private MySwingWorker worker;
    /**
     * Last reply text. `prompt` writes it and the completion callbacks read it. The transfer
     * button and `apply` copy it into the target pane, and `chat` reuses it as assistant context
     * for follow-up questions. `newChat` and `close` do not clear it.
     */
    String result;
    /**
     * Repeating 200 ms timer, started by `prompt` and `talk`, that drives the dot animation on the
     * new-chat button through `timerAction`.
     */
    private Timer timer;
    /**
     * False only while `prompt` is inside its request. `translate` and `chat` return silently when
     * it is false, so a click during a running request is ignored, not queued.
     */
    private boolean canLook = true;

    /**
     * `name` is the long label and `shortName` the short label passed to the match board.
     * `shortName` is also compared with `AppPreferences.autoTransferMT` to decide on automatic
     * transfer.
     */
    private  String name = "ChatGPT";
    private  String shortName = "GPT";
    /**
     * Localized label that the new-chat button gets back once a request finishes, replacing the
     * running dots.
     */
    private String newChatString;
    /**
     * Maps the full prompt text, with instructions and phrase, to a non-empty reply. It is filled
     * and read only for requests made with `store` true, which are the non-chat-mode requests.
     */
    private HashMap<String, String> cache;
    /**
     * Index matches `AppPreferences.chatGPTDefaultPrompt` in `message`: 0 is the translate prompt,
     * 1 the check prompt, and 2 to 11 the M1 to M10 prompts.
     */
    private String[] prompts;

    /**
     * Filled lazily from the file language codes on first use and reset to null only by `close`. A
     * change of file languages is therefore seen only after `close`.
     */
    private String sourceLanguage;
    private String targetLanguage;

    /**
     * Role names used both as keys in `contexts` and as the role argument to `api.chat`.
     */
    private String userRole ="user";
    private String systemRole ="system";
    private String assistantRole = "assistant";
    /**
     * Insertion order is kept, so the system entry always comes before the assistant entry. Keys
     * are role names, so there is at most one entry per role, and each request clears and rebuilds
     * the map.
     */
    private LinkedHashMap<String,String> contexts;

    /**
     * Prompts typed into the chat pane, oldest first and without duplicates. `pindex` is the
     * browse position for Up and Down, where `size()` means the empty line past the newest entry.
     */
    private List<String> promptHistory = new ArrayList<>();
    private int pindex = 0;

    /**
     * Caret blink rate saved when the pane is built. Requests set the blink rate to 200 and the
     * completion callbacks restore this value.
     */
    private  int blinkRate;
    public static int selectedOptionsTab = 0;

    /**
     * Builds only the non-UI state: the API object, the stopped timer, the cache, the contexts and
     * the prompt snapshot. The Swing components are built later by `setMainView`.
     */
    public ChatGPT(){
        api = new ChatGPTAPI();
        newChatString =  ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW CHAT");
        // `timerAction` is declared later in the source, but as an instance field initializer it
        // has already run before this constructor body, so the Timer gets a non-null listener.
        timer = new Timer(200, timerAction);
        timer.setRepeats(true);
        cache = new HashMap<>();
        contexts = new LinkedHashMap<>();

        promptHistory = new ArrayList<>();

        // Twelve slots, one for each assignment in `setPrompts`, indices 0 to 11.
        prompts = new String[12];
        setPrompts();
    }

    /**
     * Copies the preference strings as they are now. Assigning a new string to a preference later
     * does not reach this array until `setPrompts` is called again.
     */
    void setPrompts(){
        prompts[0] = AppPreferences.chatGPTPromptTranslate;
        prompts[1] = AppPreferences.chatGPTPromptCheck;
        prompts[2] = AppPreferences.chatGPTPromptM1;
        prompts[3] = AppPreferences.chatGPTPromptM2;
        prompts[4] = AppPreferences.chatGPTPromptM3;
        prompts[5] = AppPreferences.chatGPTPromptM4;
        prompts[6] = AppPreferences.chatGPTPromptM5;
        prompts[7] = AppPreferences.chatGPTPromptM6;
        prompts[8] = AppPreferences.chatGPTPromptM7;
        prompts[9] = AppPreferences.chatGPTPromptM8;
        prompts[10] = AppPreferences.chatGPTPromptM9;
        prompts[11] = AppPreferences.chatGPTPromptM10;
    }

    /**
     * Refreshes button titles and tooltips from the current prompt preferences and rebuilds the
     * optional third row. It returns at once while `mButton1` is null, which is before
     * `setMainView` has built the buttons.
     */
    void setButtonsText(){
        if (mButton1 == null)
            return;
        String title = getButtonTitle(AppPreferences.chatGPTPromptTranslate, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE"));
        translateButton.setText(title);
        translateButton.setToolTipText(AppPreferences.chatGPTPromptTranslate);
        title = getButtonTitle(AppPreferences.chatGPTPromptCheck, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK"));
        correctButton.setText(title);
        correctButton.setToolTipText(AppPreferences.chatGPTPromptCheck);
        title = getButtonTitle(AppPreferences.chatGPTPromptM1, "M1");
        mButton1.setText(title);
        mButton1.setToolTipText(AppPreferences.chatGPTPromptM1);

        title = getButtonTitle(AppPreferences.chatGPTPromptM2, "M2");
        mButton2.setText(title);
        mButton2.setToolTipText(AppPreferences.chatGPTPromptM2);

        title = getButtonTitle(AppPreferences.chatGPTPromptM3, "M3");
        mButton3.setText(title);
        mButton3.setToolTipText(AppPreferences.chatGPTPromptM3);

        title = getButtonTitle(AppPreferences.chatGPTPromptM4, "M4");
        mButton4.setText(title);
        mButton4.setToolTipText(AppPreferences.chatGPTPromptM4);

        title = getButtonTitle(AppPreferences.chatGPTPromptM5, "M5");
        mButton5.setText(title);
        mButton5.setToolTipText(AppPreferences.chatGPTPromptM5);

        // Same row rule as in `setMainView`. If, for example, only M8 is set, there are three
        // rows, and the empty M6, M7, M9 and M10 buttons show their default titles.
        int rows = 2;
        if (AppPreferences.chatGPTPromptM6.length()>0 ||
                AppPreferences.chatGPTPromptM7.length()>0 ||
                AppPreferences.chatGPTPromptM8.length()>0 ||
                AppPreferences.chatGPTPromptM9.length()>0 ||
                AppPreferences.chatGPTPromptM10.length()>0)
            rows = 3;

        title = getButtonTitle(AppPreferences.chatGPTPromptM6, "M6");
        mButton6.setText(title);
        mButton6.setToolTipText(AppPreferences.chatGPTPromptM6);

        title = getButtonTitle(AppPreferences.chatGPTPromptM7, "M7");
        mButton7.setText(title);
        mButton7.setToolTipText(AppPreferences.chatGPTPromptM7);

        title = getButtonTitle(AppPreferences.chatGPTPromptM8, "M8");
        mButton8.setText(title);
        mButton8.setToolTipText(AppPreferences.chatGPTPromptM8);

        title = getButtonTitle(AppPreferences.chatGPTPromptM9, "M9");
        mButton9.setText(title);
        mButton9.setToolTipText(AppPreferences.chatGPTPromptM9);

        title = getButtonTitle(AppPreferences.chatGPTPromptM10, "M10");
        mButton10.setText(title);
        mButton10.setToolTipText(AppPreferences.chatGPTPromptM10);

        // The five optional buttons are removed first so that the grid holds exactly ten
        // components when `rows` drops back to 2. They are re-added below only for three rows.
        buttonPanel.remove(mButton6);
        buttonPanel.remove(mButton7);
        buttonPanel.remove(mButton8);
        buttonPanel.remove(mButton9);
        buttonPanel.remove(mButton10);

        // With a non-zero row count, `GridLayout` works out the columns from the component count,
        // so 10 buttons in 2 rows or 15 in 3 rows give five columns.
        buttonPanel.setLayout(new GridLayout(rows, 5, 1, 1));
        if (rows == 3){
            buttonPanel.add(mButton6);
            buttonPanel.add(mButton7);
            buttonPanel.add(mButton8);
            buttonPanel.add(mButton9);
            buttonPanel.add(mButton10);
        }

        // Needed after changing the children and the layout; without it the old grid stays on
        // screen until some other relayout happens.
        buttonPanel.revalidate();
        buttonPanel.repaint();
    }

    public String getShortName(){
        return shortName;
    }

    /**
     * Turns `fileSLang` into a display name for prompts. It cuts at the '(' and also drops the
     * character before it, which is expected to be a space, then cuts at " - ". For a name such as
     * "Portuguese - Brazil (x)" the result is "Portuguese". An unknown code is returned as it is,
     * and a null or empty code gives "".
     */
    private String getSourceLanguage(){
        String lang = "";
        if (AppPreferences.fileSLang != null && AppPreferences.fileSLang.length()>0) {
            String s = LanguageCodes.getName(AppPreferences.fileSLang);
            if (s != null) {
                int i = s.indexOf('(');
                if (i != -1) {
                    s = s.substring(0, i - 1);
                }
                lang = s;
                int n = lang.indexOf(" - ");
                if (n != -1) {
                    lang = lang.substring(0, n);
                }
            } else {
                lang = AppPreferences.fileSLang;
            }
        }
        return lang;
    }

    /**
     * Same conversion as `getSourceLanguage`, applied to `fileTLang`.
     */
    private String getTargetLanguage(){
        String lang = "";
        if (AppPreferences.fileTLang != null && AppPreferences.fileTLang.length()>0) {
            String s = LanguageCodes.getName(AppPreferences.fileTLang);
            if (s != null) {
                int i = s.indexOf('(');
                if (i != -1) {
                    s = s.substring(0, i - 1);
                }
                lang = s;
                int n = lang.indexOf(" - ");
                if (n != -1) {
                    lang = lang.substring(0, n);
                }
            } else {
                lang = AppPreferences.fileTLang;
            }
        }
        return lang;
    }


    /**
     * Context menu for the chat pane. One item toggles the button panel in and out of `mainPanel`.
     * The other sets the pause preference, which `translate` and `chat` check before sending
     * anything.
     */
    private void setPopup(){
        pop = new JPopupMenu();

        JCheckBoxMenuItem item1 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIDE BUTTONS"));
        item1.setSelected(AppPreferences.chatGPTHideButtons);
        item1.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // The hide choice is stored in the preferences so that `setMainView` respects it
                // the next time the tab is built.
                if (e.getStateChange() == ItemEvent.SELECTED){
                    AppPreferences.chatGPTHideButtons = true;
                    mainPanel.remove(buttonPanel);
                }
                else {
                    AppPreferences.chatGPTHideButtons = false;
                    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
                }
                mainPanel.revalidate();
                mainPanel.repaint();
            }
        });

        JCheckBoxMenuItem item2 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PAUSE AI SERVICE"));
        item2.setSelected(AppPreferences.chatGPTPause);
        item2.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    AppPreferences.chatGPTPause = true;
                else
                    AppPreferences.chatGPTPause = false;
            }
        });

        pop.add(item1);
        pop.add(item2);
    }

    private void showPopUp(Component comp, int x, int y){
        pop.show(comp, x, y);
    }

    /**
     * Builds the whole tab: the context menu, a five-column button grid at SOUTH (unless hidden)
     * and the chat scroll pane in CENTER, then registers the tab. It also stores `topui`, `tview`
     * and `sourceview`, which the request code later uses.
     */
    @Override
    public void setMainView(MainView topui){

        this.topui = topui;
        tview = topui.getTabView();
        sourceview = topui.getSourceView();
        mainPanel = new GridPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setOpaque(false);

        setPopup();

        buttonPanel = new JPanel();
        if (AppPreferences.alpha != -1)
            buttonPanel.setOpaque(false);
        else
            buttonPanel.setOpaque(false);
        // A non-zero `tbackground2` means a custom toolbar background. When `backGrid` is on, the
        // color first goes through `GridPanel.darker`.
        if (AppPreferences.tbackground2 != 0) {
            if (!AppPreferences.backGrid)
                buttonPanel.setBackground(topui.getMainPanelBackgroundColor());
            else
                buttonPanel.setBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(), 0.92));
        }
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));

        // Under Nimbus the buttons keep their default opacity; under any other look and feel they
        // are made opaque so that the set background shows.
        boolean nimbuslaf = false;
        if (AppPreferences.laf.equals("Nimbus"))
            nimbuslaf = true;


        translateButton = new JButton();
        translateButton.setHorizontalAlignment(SwingConstants.LEFT);
        String title = getButtonTitle(AppPreferences.chatGPTPromptTranslate, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE"));
        translateButton.setText(title);
        translateButton.setToolTipText(AppPreferences.chatGPTPromptTranslate);
        if (!nimbuslaf)
            translateButton.setOpaque(true);
        translateButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            translateButton.setBackground(topui.getMainPanelBackgroundColor());
        translateButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        // Each button icon is drawn four points larger than the button's font size.
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_TRANSLATE, translateButton.getFont().getSize()+4, Colors.getIconsColor());
        translateButton.setIcon(ficon);
        // Translates the chat-pane selection, the source selection or the whole source text, in
        // that order of preference. The glossary is included and the reply goes to the match
        // board. If `getPrompt` finds no text, nothing is sent.
        translateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String s = getPrompt(true, false);
                if (s != null) {
                    chatPane.requestFocusInWindow();
                    translate(s, true, false);
                }
            }
        });

        correctButton = new JButton();
        correctButton.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptCheck, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK"));
        correctButton.setText(title);
        correctButton.setToolTipText(AppPreferences.chatGPTPromptCheck);
        if (!nimbuslaf)
            correctButton.setOpaque(true);
        correctButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            correctButton.setBackground(topui.getMainPanelBackgroundColor());
        correctButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_CHECK_ALL, correctButton.getFont().getSize()+4, Colors.getIconsColor());
        correctButton.setIcon(ficon);
        // The placeholders in the check prompt choose which panes supply the text. With both
        // `{source}` and `{target}`, both texts are sent with language headers; with neither, the
        // whole source text is sent. An empty check prompt makes the button do nothing.
        correctButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptCheck;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1)
                        sourceLang = true;
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1)
                        targetLang = true;
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null)
                        chat(startPrompt, s, false, chatPane);
                }
            }
        });

        // The M1 to M10 buttons follow the check button's pattern, each reading its own preference
        // at click time. Editing a preference therefore changes what is sent at once, even before
        // `setButtonsText` refreshes the title.
        mButton1 = new JButton();
        mButton1.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM1, "M1");
        mButton1.setText(title);
        mButton1.setToolTipText(AppPreferences.chatGPTPromptM1);
        if (!nimbuslaf)
            mButton1.setOpaque(true);
        mButton1.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            mButton1.setBackground(topui.getMainPanelBackgroundColor());
        mButton1.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton1.getFont().getSize()+4, Colors.getIconsColor());
        mButton1.setIcon(ficon);
        mButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM1;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1)
                        sourceLang = true;
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1)
                        targetLang = true;
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null)
                        chat(startPrompt, s, false, chatPane);
                }
            }
        });

        mButton2 = new JButton();
        mButton2.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM2, "M2");
        mButton2.setText(title);
        mButton2.setToolTipText(AppPreferences.chatGPTPromptM2);
        if (!nimbuslaf)
            mButton2.setOpaque(true);
        mButton2.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            mButton2.setBackground(topui.getMainPanelBackgroundColor());
        mButton2.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton2.getFont().getSize()+4, Colors.getIconsColor());
        mButton2.setIcon(ficon);
        mButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM2;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1)
                        sourceLang = true;
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1)
                        targetLang = true;
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null)
                        chat(startPrompt, s, false, chatPane);
                }
            }
        });


        mButton3 = new JButton();
        mButton3.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM3, "M3");
        mButton3.setText(title);
        mButton3.setToolTipText(AppPreferences.chatGPTPromptM3);
        if (!nimbuslaf)
            mButton3.setOpaque(true);
        mButton3.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            mButton3.setBackground(topui.getMainPanelBackgroundColor());
        mButton3.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton3.getFont().getSize()+4, Colors.getIconsColor());
        mButton3.setIcon(ficon);
        mButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM3;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1)
                        sourceLang = true;
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1)
                        targetLang = true;
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null)
                        chat(startPrompt, s, false, chatPane);
                }
            }
        });


        mButton4 = new JButton();
        mButton4.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM4, "M4");
        mButton4.setText(title);
        mButton4.setToolTipText(AppPreferences.chatGPTPromptM4);
        if (!nimbuslaf)
            mButton4.setOpaque(true);
        mButton4.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            mButton4.setBackground(topui.getMainPanelBackgroundColor());
        mButton4.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton4.getFont().getSize()+4, Colors.getIconsColor());
        mButton4.setIcon(ficon);
        mButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM4;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1)
                        sourceLang = true;
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1)
                        targetLang = true;
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null)
                        chat(startPrompt, s, false, chatPane);
                }
            }
        });


        mButton5 = new JButton();
        mButton5.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM5 ,"M5");
        mButton5.setText(title);
        // Unlike M1 to M4, an empty M5 prompt leaves the tooltip unset.
        if (AppPreferences.chatGPTPromptM5.length()>0)
            mButton5.setToolTipText(AppPreferences.chatGPTPromptM5);
        if (!nimbuslaf)
            mButton5.setOpaque(true);
        mButton5.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            mButton5.setBackground(topui.getMainPanelBackgroundColor());
        mButton5.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton5.getFont().getSize()+4, Colors.getIconsColor());
        mButton5.setIcon(ficon);
        mButton5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM5;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1)
                        sourceLang = true;
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1)
                        targetLang = true;
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null)
                        chat(startPrompt, s, false, chatPane);
                }
            }
        });


        // Starts at two rows. Any non-empty M6 to M10 prompt below raises it to 3, the same rule
        // `setButtonsText` uses later.
        int rows = 2;
        mButton6 = new JButton();
        mButton6.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM6, "M6");
        mButton6.setText(title);
        if (AppPreferences.chatGPTPromptM6.length()>0) {
            mButton6.setToolTipText(AppPreferences.chatGPTPromptM6);
            rows = 3;
        }
        if (!nimbuslaf)
            mButton6.setOpaque(true);
        mButton6.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            mButton6.setBackground(topui.getMainPanelBackgroundColor());
        mButton6.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton6.getFont().getSize()+4, Colors.getIconsColor());
        mButton6.setIcon(ficon);
        mButton6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM6;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1)
                        sourceLang = true;
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1)
                        targetLang = true;
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null)
                        chat(startPrompt, s, false, chatPane);
                }
            }
        });

        mButton7 = new JButton();
        mButton7.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM7, "M7");
        mButton7.setText(title);
        if (AppPreferences.chatGPTPromptM7.length()>0) {
            mButton7.setToolTipText(AppPreferences.chatGPTPromptM7);
            rows = 3;
        }
        if (!nimbuslaf)
            mButton7.setOpaque(true);
        mButton7.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            mButton7.setBackground(topui.getMainPanelBackgroundColor());
        mButton7.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton7.getFont().getSize()+4, Colors.getIconsColor());
        mButton7.setIcon(ficon);
        mButton7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM7;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1)
                        sourceLang = true;
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1)
                        targetLang = true;
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null)
                        chat(startPrompt, s, false, chatPane);
                }
            }
        });

        mButton8 = new JButton();
        mButton8.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM8, "M8");
        mButton8.setText(title);
        if (AppPreferences.chatGPTPromptM8.length()>0) {
            mButton8.setToolTipText(AppPreferences.chatGPTPromptM8);
            rows = 3;
        }
        if (!nimbuslaf)
            mButton8.setOpaque(true);
        mButton8.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            mButton8.setBackground(topui.getMainPanelBackgroundColor());
        mButton8.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton8.getFont().getSize()+4, Colors.getIconsColor());
        mButton8.setIcon(ficon);
        mButton8.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM8;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1)
                        sourceLang = true;
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1)
                        targetLang = true;
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null)
                        chat(startPrompt, s, false, chatPane);
                }
            }
        });

        mButton9 = new JButton();
        mButton9.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM9, "M9");
        mButton9.setText(title);
        if (AppPreferences.chatGPTPromptM9.length()>0) {
            mButton9.setToolTipText(AppPreferences.chatGPTPromptM9);
            rows = 3;
        }
        if (!nimbuslaf)
            mButton9.setOpaque(true);
        mButton9.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            mButton9.setBackground(topui.getMainPanelBackgroundColor());
        mButton9.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton9.getFont().getSize()+4, Colors.getIconsColor());
        mButton9.setIcon(ficon);
        mButton9.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM9;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1)
                        sourceLang = true;
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1)
                        targetLang = true;
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null)
                        chat(startPrompt, s, false, chatPane);
                }
            }
        });

        mButton10 = new JButton();
        mButton10.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM10, "M10");
        mButton10.setText(title);
        if (AppPreferences.chatGPTPromptM10.length()>0) {
            mButton10.setToolTipText(AppPreferences.chatGPTPromptM10);
            rows = 3;
        }
        if (!nimbuslaf)
            mButton10.setOpaque(true);
        mButton10.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            mButton10.setBackground(topui.getMainPanelBackgroundColor());
        mButton10.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton10.getFont().getSize()+4, Colors.getIconsColor());
        mButton10.setIcon(ficon);
        mButton10.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM10;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1)
                        sourceLang = true;
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1)
                        targetLang = true;
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null)
                        chat(startPrompt, s, false, chatPane);
                }
            }
        });


        JButton transferButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER"));
        transferButton.setHorizontalAlignment(SwingConstants.LEFT);
        if (!nimbuslaf)
            transferButton.setOpaque(true);
        transferButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            transferButton.setBackground(topui.getMainPanelBackgroundColor());
        transferButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_UP_BOLD, transferButton.getFont().getSize()+4, Colors.getIconsColor());
        transferButton.setIcon(ficon);
        // Copies the last reply into the target pane in manual mode, replacing any text there, and
        // updates the match status. A null `result` does nothing.
        transferButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyResult(result, false);
            }
        });

        newChatButton = new JButton(newChatString);
        newChatButton.setHorizontalAlignment(SwingConstants.LEFT);
        if (!nimbuslaf)
            newChatButton.setOpaque(true);
        newChatButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            newChatButton.setBackground(topui.getMainPanelBackgroundColor());
        newChatButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,  AppPreferences.borderSize * 2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_OUTLINE, newChatButton.getFont().getSize()+4, Colors.getIconsColor());
        newChatButton.setIcon(ficon);
        // `newChat` clears the contexts and the pane but not `result`, so the next typed follow-up
        // still sends the previous reply as assistant context.
        newChatButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newChat();
            }
        });

        JButton optionsButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS"));
        optionsButton.setHorizontalAlignment(SwingConstants.LEFT);
        if (!nimbuslaf)
            optionsButton.setOpaque(true);
        optionsButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0)
            optionsButton.setBackground(topui.getMainPanelBackgroundColor());
        optionsButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize *2,  AppPreferences.borderSize,  AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_SETTINGS, optionsButton.getFont().getSize()+4, Colors.getIconsColor());
        optionsButton.setIcon(ficon);
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setOptions(topui);
            }
        });

        //Grid 1
        buttonPanel.setLayout(new GridLayout(rows, 5, 1, 1));
        // The first row is always the five fixed actions, the second row M1 to M5, and the
        // optional third row M6 to M10. This order depends on the `GridLayout` filling left to
        // right.
        buttonPanel.add(translateButton);
        buttonPanel.add(correctButton);
        buttonPanel.add(transferButton);
        buttonPanel.add(newChatButton);
        buttonPanel.add(optionsButton);
        //Grid 2
        buttonPanel.add(mButton1);
        buttonPanel.add(mButton2);
        buttonPanel.add(mButton3);
        buttonPanel.add(mButton4);
        buttonPanel.add(mButton5);
        if (rows == 3) {
            buttonPanel.add(mButton6);
            buttonPanel.add(mButton7);
            buttonPanel.add(mButton8);
            buttonPanel.add(mButton9);
            buttonPanel.add(mButton10);
        }

        // Honors the hide preference at build time; the popup toggle adds or removes the same
        // panel later.
        if (!AppPreferences.chatGPTHideButtons)
            mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        mainPanel.add(createScrollPane(), BorderLayout.CENTER);

        // The tab is keyed by `resourceName`, which `closeResource` later passes to `removeTab`.
        tview.addTab(this, resourceName, mainPanel);
    }

    /**
     * Creates `chatPane` with its listeners and text styles, wraps it in a borderless scroll pane,
     * and swaps in a watermark viewport when a background image is set. It also records the caret
     * blink rate used to restore the caret after requests.
     */
    private JScrollPane createScrollPane() {
        chatPane = new JTextPane();
        chatPane.putClientProperty("type","memory");
        Graphics g = chatPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }
        Color background = null;
        // Custom colors apply only when a background color or a background image path is set;
        // otherwise the look and feel defaults stay.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            background = new Color(AppPreferences.background);
            final Color foreground = new Color(AppPreferences.foreground);
            Color selection = new Color(AppPreferences.selection);
            // With a grid or an image background, the selection color gets alpha 127 so the
            // background shows through the highlight.
            if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0)
                selection = topui.toAlphaColor(selection, 127);
            chatPane.setCaretColor(foreground);
            chatPane.setBackground(background);
            chatPane.setForeground(foreground);
            chatPane.setSelectionColor(selection);
            chatPane.setSelectedTextColor(foreground);
        }
        if (AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS")) {
            HighlightCaret caret = new HighlightCaret();
            chatPane.setCaret(caret);
        }
        // The pane font is bold. The "chat" style below turns bold off for inserted replies, so
        // replies look different from typed text.
        chatPane.setFont(new Font(AppPreferences.tfontname, Font.BOLD, AppPreferences.tfontsize));
        chatPane.setMargin(new Insets(16, 32, 16, 32));
        // Lets the main window know which text component has focus, for actions that work on the
        // focused component.
        chatPane.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });
        chatPane.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                // The popup trigger is checked on both press and release because platforms differ
                // on which mouse event carries it.
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }

            // A plain left-click release, without the shortcut key, treats the selection as a
            // lookup. It may be sent back as a new prompt, passed to the target view, spoken
            // aloud, or recorded, each depending on preferences.
            public void mouseReleased(MouseEvent evt) {
                boolean ctrl = UITools.isShortcutDown(evt);
                if (!ctrl && evt.getButton() == MouseEvent.BUTTON1) {
                    int cc = evt.getClickCount();
                    if (cc < 2) {
                        String sel = chatPane.getSelectedText();
                        if (sel != null && AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage) {
                            try {
                                int spos = Utilities.getWordStart(chatPane, chatPane.getSelectionStart());
                                // Uses end minus 1 so that a selection ending just after a word
                                // does not reach into the next one. In "hello world", selecting
                                // "ell" (1 to 4) widens to 0 to 5, which is "hello".
                                int epos = Utilities.getWordEnd(chatPane, chatPane.getSelectionEnd() - 1);
                                chatPane.setSelectionStart(spos);
                                chatPane.setSelectionEnd(epos);
                            } catch (BadLocationException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    String sel = chatPane.getSelectedText();
                    if (sel != null) {
                        // With action 2, the selected text becomes a new request through
                        // `message`, appended to the chat. Any other value hands it to the target
                        // view instead.
                        if (AppPreferences.chatGPTAction == 2)
                            message(sel, true);
                        else {
                            TargetView pview = topui.getTargetView();
                            pview.grabSelection(sel);
                        }
                        if (AppPreferences.ttsSpeak == 2)
                            topui.getResourceView().speak(sel);
                        if (AppPreferences.selectionRecording && AppPreferences.autoSelectionRecording)
                            topui.getSourceView().addSelectedWord(sel, true);
                    }
                }
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }

        });
        // Enter sends the input line instead of inserting a newline. Backspace is blocked when the
        // character before the caret is a newline, so input cannot be joined to the transcript
        // above. Up and Down browse history only when the caret is at the very end.
        chatPane.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int keycode = e.getKeyCode();
                if (keycode == KeyEvent.VK_ENTER) {
                    e.consume();
                    promptChat();
                } else if (keycode == KeyEvent.VK_BACK_SPACE){
                    String t = chatPane.getText();
                    int p = chatPane.getCaretPosition();
                    if (p > 0) {
                        char c = t.charAt(p - 1);
                        if (c == '\n') {
                            e.consume();
                        }
                    }
                } else if (keycode == KeyEvent.VK_UP && promptHistory.size() > 0){
                    String t = chatPane.getText();
                    int p = chatPane.getCaretPosition();
                    if (p == t.length()) {
                        // Moves one step back in history. With history ["a","b"] and `pindex` at 2
                        // after a send, Up gives "b", then "a", then "" with `pindex` clamped to
                        // -1.
                        pindex--;
                        String s;
                        if (pindex < 0) {
                            pindex = -1;
                            s = "";
                        } else if (pindex >= promptHistory.size()) {
                            pindex = promptHistory.size();
                            s = promptHistory.get(pindex);
                        } else {
                            s = promptHistory.get(pindex);
                        }
                        StyledDocument doc = chatPane.getStyledDocument();
                        if (t.length() == 0){
                            try {
                                doc.insertString(0, s, null);
                            } catch (BadLocationException ex) {
                                Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        } else {
                            // Replaces only the last line. Removal starts at the last newline
                            // itself, so a leading "\n" is added back to the text. With no newline
                            // at all, the whole text is replaced.
                            int lineStart = t.lastIndexOf("\n");
                            if (lineStart == -1)
                                lineStart = 0;
                            else
                                s = "\n"+s;
                            if (lineStart < t.length()) {
                                try {
                                    doc.remove(lineStart, t.length() - lineStart);
                                    doc.insertString(lineStart, s, null);
                                } catch (BadLocationException ex) {
                                    Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }
                        e.consume();
                    }
                } else if (keycode == KeyEvent.VK_DOWN && promptHistory.size() > 0){
                    String t = chatPane.getText();
                    int p = chatPane.getCaretPosition();
                    if (p == t.length()) {
                        // Moves one step forward. From -1 it clamps to 0 and shows the oldest
                        // entry; past the newest it clamps to `size()` and shows an empty line.
                        pindex++;
                        String s;
                        if (pindex < 0) {
                            pindex = 0;
                            s = promptHistory.get(pindex);
                        } else if (pindex >= promptHistory.size()) {
                            pindex = promptHistory.size();
                            s = "";
                        } else {
                            s = promptHistory.get(pindex);
                        }
                        StyledDocument doc = chatPane.getStyledDocument();
                        if (t.length() == 0){
                            try {
                                doc.insertString(0, s, null);
                            } catch (BadLocationException ex) {
                                Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        } else {
                            int lineStart = t.lastIndexOf("\n");
                            if (lineStart == -1)
                                lineStart = 0;
                            else
                                s = "\n"+s;
                            if (lineStart < t.length()) {
                                try {
                                    doc.remove(lineStart, t.length() - lineStart);
                                    doc.insertString(lineStart, s, null);
                                } catch (BadLocationException ex) {
                                    Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }
                        e.consume();
                    }
                }
            }
        });

        // Keeps the caret line in view. The check is deferred with `invokeLater` so that the
        // layout has caught up with the edit before positions are measured.
        chatPane.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                int dot = e.getDot();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            Rectangle r = chatPane.getVisibleRect();
                            Rectangle2D viewRect = chatPane.modelToView2D(dot);
                            int w = (int)r.getWidth();
                            int h = (int)r.getHeight();
                            int x = (int)r.getX();
                            int y = (int)r.getY();
                            int y0 = (int)viewRect.getY();
                            // Scrolls once the caret is within 40 px of the bottom edge. With the
                            // visible top at 100, a height of 300 and the caret at 370,
                            // 370-100+40=310 is at least 300, so the caret line moves to the top.
                            // A caret above y 40 scrolls back to the top.
                            if ((y0 - y + 40) >= h) {
                                r = new Rectangle(x, y0, w, h);
                                chatPane.scrollRectToVisible(r);
                            } else if (y0 < 40) {
                                r = new Rectangle(0, 0, w, h);
                                chatPane.scrollRectToVisible(r);
                            }
                        } catch (BadLocationException ble) {
                        }
                    }
                });
            }
        });

        // "chat" is the non-bold style used for inserted replies, and "default" is the bold style
        // `showMessage` applies at the document end. "Tags" is added with no attributes set.
        StyledDocument document = chatPane.getStyledDocument();
        Style style = document.addStyle("chat", null);
        StyleConstants.setBold(style, false);
        style = document.addStyle("default", null);
        StyleConstants.setBold(style, true);
        document.addStyle("Tags", null);

        JScrollPane jScrollPane = new JScrollPane();
        if (background != null)
            jScrollPane.setBackground(background);
        jScrollPane.setOpaque(false);
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        // With the grid background, the viewport and the pane become fully transparent so the
        // `GridPanel` behind them shows.
        if (AppPreferences.backGrid) {
            jScrollPane.getViewport().setOpaque(false);
            chatPane.setOpaque(false);
            chatPane.setBackground(new Color(0, 0, 0, 0));
        }
        jScrollPane.getViewport().add(chatPane, null);

        // The casts hold because `chatPane` was just added to this scroll pane's viewport. The
        // watermark viewport then replaces that viewport to paint the image from the path behind
        // the text.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            final File file = new File(AppPreferences.pBackgroundIm);
            if (file.exists()) {
                JViewport vp = (JViewport) chatPane.getParent();
                JScrollPane scroll = (JScrollPane) vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try {
                    URL url = file.toURI().toURL();
                    viewport.setView(chatPane);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);
                    topui.setBackgroudImage(url, viewport);
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Read after a possible `HighlightCaret` swap, so the restored rate is that of the caret
        // actually in use.
        blinkRate = chatPane.getCaret().getBlinkRate();
        return jScrollPane;
    }

    public void clearCache(){
        cache.clear();
    }

    /**
     * Moving the caret to the selection end collapses the selection while keeping the caret where
     * the selection ended.
     */
    public void clearSelection() {
        int i = chatPane.getSelectionEnd();
        if (i != -1)
            chatPane.setCaretPosition(i);
    }

    public JTextComponent getChatPane(){
        return chatPane;
    }

    /**
     * Centers the options dialog over the given frame. For a 1000 px frame at x 100 and a 400 px
     * dialog, x = (1000-400)/2+100 = 400.
     */
    public void setOptions(Options frame) {
        String t = resourceName + " powered by ChatGPT API";
        ChatGPTOptions dlg = new ChatGPTOptions(frame, this, t );
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    /**
     * Same centering for the main window; the options button calls this overload.
     */
    public void setOptions(MainView frame) {
        String t = resourceName + " powered by ChatGPT API";
        ChatGPTOptions dlg = new ChatGPTOptions(frame, this, t );
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    public void newChat(){
        contexts.clear();
        showMessage("", false);
    }

    /**
     * With `append` false, the pane is cleared first; an empty message then only focuses the pane.
     * Otherwise the message plus two newlines is inserted in the "chat" style and the bold
     * "default" style is applied at the end. The caret goes to the end when the pane is editable
     * and to 0 when it is not, and tags in the text are then marked.
     */
    public void showMessage(String mes, boolean append){
        if (chatPane != null){
            StyledDocument doc = chatPane.getStyledDocument();
            int len = doc.getLength();
            try {
                Style chatStyle = doc.getStyle("chat");
                Style defaultStyle = doc.getStyle("default");
                if (!append) {
                    if (len > 0){
                        doc.remove(0, len);
                        len = 0;
                    }
                    if (mes.length() > 0) {
                        doc.insertString(len, mes + "\n\n", chatStyle);
                        doc.setCharacterAttributes(doc.getLength(), 1, defaultStyle, true);
                    } else {
                        chatPane.requestFocusInWindow();
                    }
                } else {
                    doc.insertString(len, mes + "\n\n", chatStyle);
                    doc.setCharacterAttributes(doc.getLength(), 1, defaultStyle, true);
                }
                if (chatPane.isEditable())
                    chatPane.setCaretPosition(doc.getLength());
                else
                    chatPane.setCaretPosition(0);
                if (doc.getLength()>1){
                    Font font = chatPane.getFont();
                    font = font.deriveFont(Font.BOLD, (float)AppPreferences.tagsfontsize);
                    XMLHelper.markTags(doc, font);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After a reply is written into the target, the current check unit is marked: the target loses
     * its edited flag, the old match is removed, and a new match is recorded. Whether it is stored
     * follows a flag on the XLIFF object. Nothing happens without a project XLIFF or a current
     * unit.
     */
    private void setMatchStatus(){
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if (xliff != null) {
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if (tu != null) {
                topui.getTargetView().setEdited(false);
                tu.removeMatch(false);
                boolean storeMatch = false;
                if (xliff.isCafeTranXLIFF)
                    storeMatch = true;
                tu.setMatch(-1, 4, storeMatch);
            }
        }
    }

    public void apply(boolean auto) {
        applyResult(result, auto);
    }

    /**
     * A null reply does nothing. In auto mode, a non-empty target is left untouched and the new
     * text is selected so the user can overwrite it. In manual mode, the target is replaced and
     * the caret goes to 0. Both then update the match status.
     */
    private void applyResult(String r, boolean auto){
        if (r != null){
            Document tdoc = topui.getTargetPane().getDocument();
            try {
                int len = tdoc.getLength();
                if (len > 0){
                    if (auto)
                        return;
                    tdoc.remove(0, len);
                }
                tdoc.insertString(0, r, null);
                if (auto)
                    topui.getTargetPane().selectAll();
                else
                    topui.getTargetPane().setCaretPosition(0);
                setMatchStatus();
            } catch (BadLocationException ex) {
                Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * With default prompt 0, the given text is translated. Any other index picks the stored
     * template, and the text then comes from `getPrompt` (chat selection or panes), not from
     * `source`. An empty or null template sends nothing.
     */
    public void message(String source, boolean chatMode) {
        if (AppPreferences.chatGPTDefaultPrompt == 0){
            translate(source, true, chatMode);
        } else{
            String startPrompt = prompts[AppPreferences.chatGPTDefaultPrompt];
            if (startPrompt != null && startPrompt.length() > 0) {
                boolean sourceLang = false;
                if (startPrompt.indexOf("{source}") !=-1)
                    sourceLang = true;
                boolean targetLang = false;
                if (startPrompt.indexOf("{target}") !=-1)
                    targetLang = true;
                String s = getPrompt(sourceLang, targetLang);
                if (s != null)
                    chat(startPrompt, s, chatMode, chatPane);
            }
        }
    }

    /**
     * In the trial version, the count of AI prompts (10 or more) stops the request with a notice
     * appended to the pane. Otherwise the request runs only while no other request holds `canLook`
     * and the service is not paused.
     */
    public void translate(String okey, final boolean glossary, final boolean chatMode){
        if (AppPreferences.isTrialVersion && AppPreferences.countAIPrompts >= 10){
            String s = "CT-L1 Linguist trial version limit in one session has been reached.";
            showMessage(s, true);
            return;
        }
        if (canLook && !AppPreferences.chatGPTPause) {
            // Runs of whitespace, line breaks included, collapse to one space, so "a \n  b" is
            // sent as "a b". This also makes repeated segments hit the same cache key.
            okey = okey.replaceAll("\\s+", " ");
            final String key = okey;
            // Sets the button to a single dot, which `timerAction` then grows while `prompt` runs;
            // `finished` restores the label.
            newChatButton.setText(".");
            chatPane.getCaret().setBlinkRate(200);

            worker = new MySwingWorker() {
                public Object construct() {
                    String prompt = AppPreferences.chatGPTPromptTranslate;
                    if (sourceLanguage == null)
                        sourceLanguage = getSourceLanguage();
                    if (targetLanguage == null)
                        targetLanguage = getTargetLanguage();
                    prompt = prompt.replace("{source}", sourceLanguage);
                    prompt = prompt.replace("{target}", targetLanguage);
                    // Asterisks only mark the button title taken by `getButtonTitle`, so they are
                    // removed before the prompt is sent.
                    prompt = prompt.replace("*", "");
                    prompt += "\n"+key;
                    contexts.clear();

                    // Each translation starts a fresh context: an optional system text and an
                    // assistant text, both with the language placeholders filled.
                    if (AppPreferences.chatGPTPromptSystem.length()>0) {
                        String s = AppPreferences.chatGPTPromptSystem.replace("{source}", sourceLanguage);
                        s = s.replace("{target}", targetLanguage);
                        contexts.put(systemRole, s);
                    }

                    String s = AppPreferences.chatGPTPromptAssistant;
                    s = s.replace("{source}", sourceLanguage);
                    s = s.replace("{target}", targetLanguage);
                    // Glossary target terms join the assistant context as a quoted list; for the
                    // terms foo and bar it ends with `- Use the following phrases: "foo", "bar"`.
                    if (glossary) {
                        String terms = getGlossaryPrompt();
                        if (terms.length() > 0) {
                            s += "\n- Use the following phrases: " + terms;
                        }
                    }
                    contexts.put(assistantRole, s);

                    // Cleared first because `prompt` sets `result` only on a non-empty reply. A
                    // failed call therefore leaves "" and `finished` shows nothing.
                    result = "";
                    // Chat mode skips the cache (`store` false); plain translation reads and fills
                    // it (`store` true).
                    if (chatMode)
                        prompt(prompt, false);
                    else
                        prompt(prompt, true);

                    // Counted even when the reply came from the cache or the call failed, so every
                    // attempt uses up the trial quota.
                    AppPreferences.countAIPrompts++;

                    return null;
                }

                // A non-empty reply is shown (appended in chat mode, replacing the pane otherwise)
                // and optionally spoken. It is then sent to the match board under the short or
                // long name and passed to the prompter. When `autoTransferMT` names this resource,
                // it is also written into the target pane in auto mode.
                public void finished() {
                    chatPane.getCaret().setBlinkRate(blinkRate);
                    newChatButton.setText(newChatString);
                    if (result != null && result.length() > 0) {
                        showMessage(result, chatMode);
                        if (AppPreferences.ttsSpeak == 3)
                            topui.getResourceView().speak(result);

                        MatchBoard mb = topui.getMatchBoard();
                        if (mb != null) {
                            if (AppPreferences.matchBoardShortMatchInfo)
                                mb.setMTMatch(result, "ChatGPT", shortName);
                            else
                                mb.setMTMatch(result, "ChatGPT", name);
                        }

                        setAutotext(result);
                        if (AppPreferences.autoTransferMT.equals(shortName)) {
                            applyResult(result, true);
                        }
                    }
                }
            };
            worker.start();
        }
    }

    /**
     * Runs one API request and leaves a non-empty reply in `result`. Without an API key, it shows
     * a notice and returns before starting the timer or touching `canLook`. Errors are logged and
     * shown in place of the pane content.
     */
    private void prompt(String prompt, boolean store){
        if (AppPreferences.chatGPTAPIKey.length() == 0) {
            String r = "Please set ChatGPT API key in Options! The API key can be obtained from OpenAI.com on their website.";
            showMessage(r, false);
            return;
        }
        if (timer.isRunning())
            timer.stop();
        timer.start();
        canLook = false;
        try {
            String cs = null;
            // The key is the full prompt text, so the same instructions with the same segment are
            // answered from the cache with no network call.
            if (store) {
                cs = cache.get(prompt);
            }
            String response;
            if (cs == null) {
                response = api.chat(prompt, userRole, contexts);
                // Only non-empty replies are cached, so an empty answer is requested again next
                // time.
                if (store && response != null && response.length() > 0) {
                    cache.put(prompt, response);
                }
            } else {
                response = cs;
            }
            if (response != null && response.length() > 0) {
                result = response;
            }
        } catch (Exception ex) {
            Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
            StringBuilder sb = new StringBuilder();
            sb.append("ChatGPT service is not available - ");
            sb.append(ex.toString());
            // The error text replaces the whole chat pane rather than being appended, on the
            // event thread.
            SwingUtilities.invokeLater(() -> showMessage(sb.toString(), false));

            return;
        } finally {
            canLook = true;
            if (timer.isRunning())
                timer.stop();
            api.closeConnection();
        }
    }


    /**
     * Sends the typed input line. The text after the last newline is trimmed and used as the
     * prompt: "reply\n\nHow?" sends "How?", and a pane with no newline sends everything. Two
     * newlines are inserted first so the reply starts below the question.
     */
    private void promptChat(){
        StyledDocument doc = chatPane.getStyledDocument();
        try {
            int len = doc.getLength();
            chatPane.setCaretPosition(len);
            String s = doc.getText(0, len);

            int i = s.lastIndexOf('\n');
            if (i != -1){
                s = s.substring(i).trim();
            }
            if (s.length()>0) {
                Style chatStyle = doc.getStyle("chat");
                doc.insertString(len, "\n\n", chatStyle);

                chat(s, null, true, chatPane);

                // Moves a repeated prompt to the newest slot instead of storing it twice, and
                // resets browsing to the empty line past the end.
                promptHistory.remove(s);
                promptHistory.add(s);
                pindex = promptHistory.size();
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


    /**
     * Entry point for sending a prompt from another pane, with the same history update. The reply
     * still lands in `chatPane`, because `showMessage` always writes there.
     */
    public void promptChat(String s, JTextPane pane) {
        chat(s, null, true, pane);
        promptHistory.remove(s);
        promptHistory.add(s);
        pindex = promptHistory.size();
    }

    /**
     * Fills the placeholders, appends the phrase on a new line when there is one, and rebuilds the
     * context before running `prompt` on a `SwingWorker`. `done` then runs on the event thread and
     * handles the reply. The same trial, `canLook` and pause checks as in `translate` apply.
     */
    public void chat(final String myPrompt, String phrase, final boolean chatMode, final JTextPane pane){
        if (AppPreferences.isTrialVersion && AppPreferences.countAIPrompts >= 10){
            String s = "CT-L1 Linguist trial version limit in one session has been reached.";
            showMessage(s, true);
            return;
        }
        if (canLook && !AppPreferences.chatGPTPause) {
            if (sourceLanguage == null)
                sourceLanguage = getSourceLanguage();
            if (targetLanguage == null)
                targetLanguage = getTargetLanguage();
            String prompt = myPrompt.replace("{source}", sourceLanguage);
            prompt = prompt.replace("{target}", targetLanguage);
            prompt = prompt.replace("*", "");
            final String text;
            if (phrase != null)
                text = prompt + "\n" + phrase;
            else
                text = prompt;

            contexts.clear();

            if (AppPreferences.chatGPTPromptSystem.length()>0) {
                String s = AppPreferences.chatGPTPromptSystem.replace("{source}", sourceLanguage);
                s = s.replace("{target}", targetLanguage);
                contexts.put(systemRole, s);
            }

            boolean contextSet =false;
            // A follow-up without a phrase carries the previous reply as assistant context. For
            // example, after a translation, typing "shorter please" sends that translation along.
            // Otherwise, in chat mode, the recorded selection context is used when there is one.
            if (result != null && result.length()>0 && phrase == null) {
                contexts.put(assistantRole, result);
                contextSet = true;
            }
            if (!contextSet && chatMode) {
                String s = getSelectionContext();
                if (s != null)
                    contexts.put(assistantRole, s);
            }

            result = "";

            pane.requestFocusInWindow();
            pane.setCaretPosition(pane.getDocument().getLength());
            newChatButton.setText(".");
            pane.getCaret().setBlinkRate(200);

            SwingWorker worker = new SwingWorker<String, Void>() {
                @Override
                public String doInBackground() {
                    // Typed chat skips the cache; button prompts, which carry a phrase, use it.
                    if (chatMode)
                        prompt(text, false);
                    else
                        prompt(text, true);


                    AppPreferences.countAIPrompts++;

                    return null;
                }

                @Override
                protected void done() {
                    pane.getCaret().setBlinkRate(blinkRate);
                    newChatButton.setText(newChatString);
                    if (result != null && result.length() > 0) {
                        // Only non-chat replies feed the match board, the prompter and auto
                        // transfer. All replies are then shown, appended in chat mode and
                        // replacing the pane otherwise.
                        if (!chatMode){
                            MatchBoard mb = topui.getMatchBoard();
                            if (mb != null) {
                                if (AppPreferences.matchBoardShortMatchInfo)
                                    mb.setMTMatch(result, "ChatGPT", shortName);
                                else
                                    mb.setMTMatch(result, "ChatGPT", name);
                            }
                            setAutotext(result);
                            if (AppPreferences.autoTransferMT.equals(shortName)) {
                                applyResult(result, true);
                            }
                        }
                        showMessage(result, chatMode);
                        if (AppPreferences.ttsSpeak == 3)
                            topui.getResourceView().speak(result);
                    }
                }
            };
            worker.execute();
        }
    }

    /**
     * Speaks text through the API's audio call on a `SwingWorker`. The model and voice come from
     * the preferences, and an out-of-range voice index falls back to "nova". `canLook` is not
     * touched, so speech can overlap a chat request. An error message is appended to the pane in
     * `done`.
     */
    public void talk(final String text){
        if (timer.isRunning())
            timer.stop();
        timer.start();

        newChatButton.setText(".");
        SwingWorker worker = new SwingWorker<String, Void>() {
            String exception = null;

            @Override
            public String doInBackground() {
                try {
                    String model;
                    if (AppPreferences.chatGPTModelTTS == 0)
                        model = "tts-1";
                    else
                        model = "tts-1-hd";
                    String voice;
                    if (AppPreferences.chatGPTVoiceTTS == 0)
                        voice = "alloy";
                    else if (AppPreferences.chatGPTVoiceTTS == 1)
                        voice = "echo";
                    else if (AppPreferences.chatGPTVoiceTTS == 2)
                        voice = "fable";
                    else if (AppPreferences.chatGPTVoiceTTS == 3)
                        voice = "onyx";
                    else if (AppPreferences.chatGPTVoiceTTS == 4)
                        voice = "nova";
                    else if (AppPreferences.chatGPTVoiceTTS == 5)
                        voice = "shimmer";
                    else
                        voice = "nova";

                    api.speak(text, voice, model);
                } catch (Exception ex) {
                    exception = ex.getMessage();
                    return null;
                } finally {
                    api.closeAudioConnection();
                }

                return null;
            }

            @Override
            protected void done() {
                if (timer.isRunning())
                    timer.stop();

                newChatButton.setText(newChatString);
                if (exception != null) {
                    showMessage(exception, true);
                }
            }
        };
        worker.execute();
    }

    /**
     * Hands the reply to the source view's prompter, if there is one, so its phrases can be
     * offered as suggestions.
     */
    private void setAutotext(String entry ) {
        Prompter auto = sourceview.getPrompter();
        if (auto != null)
            auto.getMTPhrases(entry);
    }

    /**
     * Builds a comma-separated list of quoted target terms from the chosen glossary, in the set's
     * iteration order. An empty setting, "None" or an unknown glossary yields "".
     */
    private String getGlossaryPrompt(){
        StringBuffer sb = new StringBuffer();
        if (AppPreferences.chatGPTGlossary.length()>0 && !AppPreferences.chatGPTGlossary.equals("None")) {
            GlossaryResource gr = topui.getResourceView().getGlossary(AppPreferences.chatGPTGlossary);
            if (gr != null) {
                Set<String> targetSet = gr.getTargetSet();
                Iterator<String> iterator = targetSet.iterator();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append("\"");
                    sb.append(next);
                    sb.append("\"");
                }
            }
        }
        return sb.toString();
    }

    private String getContextForPrompt(String prompt){
        String s = null;
        if (prompt.indexOf("{target}") != -1) {
            JTextPane targetPane = topui.getTargetPane();
            s = targetPane.getText();
            if (s.trim().length()==0) {
                JTextPane sourcePane = topui.getSourcePane();
                s = sourcePane.getText();
            }
        }
        else{
            JTextPane sourcePane = topui.getSourcePane();
            s = sourcePane.getText();
        }
        if (s != null && s.length() > 0) {
            s = XMLHelper.parseTags(s);
            s = "In the following context:\n" + s;
            return s;
        }
        return null;
    }

    /**
     * Returns the recorded selection context with an "In the following context:" header, or null
     * when recording context is off or nothing has been recorded.
     */
    private String getSelectionContext(){
        String s =null;
        if (AppPreferences.selectionRecordingContext) {
            s = topui.getSourceView().getRecordedSelectionContext();
        }
        if (s != null && s.length() > 0) {
            s = "In the following context:\n" + s;
            return s;
        }
        return null;
    }

    /**
     * A chat-pane selection wins and is returned as it is. Otherwise the flags pick the panes,
     * each preferring its selection over its full text. With both flags and texts "Hello" and
     * "Hallo", the result is "\nEnglish text:\nHello\nGerman text:\nHallo". With neither flag, the
     * whole source text is used. Whitespace-only text counts as empty, and an empty result is
     * returned as null.
     */
    private String getPrompt(boolean source, boolean target){
        String c = chatPane.getSelectedText();
        if (c != null)
            return c;

        if (sourceLanguage == null)
            sourceLanguage = getSourceLanguage();
        if (targetLanguage == null)
            targetLanguage = getTargetLanguage();

        JTextPane sourcePane = topui.getSourcePane();
        JTextPane targetPane = topui.getTargetPane();
        String s = sourcePane.getSelectedText();
        String t = targetPane.getSelectedText();
        StringBuffer sb = new StringBuffer();
        if (source && target) {
            if (s == null)
                s = sourcePane.getText();
            if (s.trim().length()>0) {
                sb.append("\n"+sourceLanguage+" text:\n");
                sb.append(s);
            }
            if (t == null)
                t = targetPane.getText();
            if (t.trim().length()>0) {
                sb.append("\n"+targetLanguage+" text:\n");
                sb.append(t);
            }
        }
        else if (source) {
            if (s == null)
                s = sourcePane.getText();
            if (s.trim().length()>0) {
                sb.append(s);
            }
        }
        else if (target) {
            if (t == null)
                t = targetPane.getText();
            if (t.trim().length()>0) {
                sb.append(t);
            }
        }
        else {
            s = sourcePane.getText();
            if (s.trim().length()>0) {
                sb.append(s);
            }
        }
        if (sb.length()>0)
            return sb.toString();
        else
            return null;
    }

    /**
     * The title is the text between each pair of asterisks, with the pairs joined and the first
     * letter upper-cased. "Please *summarize* it" gives "Summarize", and "*a* and *b*" gives "Ab".
     * Without a pair, the title is the text before the first space, or `def` when there is no
     * space or the prompt is empty.
     */
    private String getButtonTitle(String s, String def){
        String t;

        int j = -1;
        int k = s.indexOf("*");

        StringBuilder sb = new StringBuilder();
        while (k != -1){
            // `j` is -1 while no opening asterisk is pending, so each star alternately opens a
            // span (setting `j` past it) or closes one (copying the span).
            if (k > 0 && j != -1){
                t = s.substring(j, k);
                sb.append(t);
                j = -1;
            } else {
                j = k + 1;
            }
            k = s.indexOf("*", k + 1);
        }
        if (sb.length() == 0){
            int i = s.indexOf(" ");
            if (i != -1)
                t = s.substring(0, i);
            else
                t = def;
        } else {
            char lower = sb.charAt(0);
            if (Character.isLowerCase(lower)) {
                char upper = Character.toUpperCase(lower);
                sb.setCharAt(0, upper);
            }
            t = sb.toString();
        }
        return t;
    }

    /**
     * The resource-search hook translates the key without glossary terms and in non-chat mode, so
     * the reply is cached and offered to the match board.
     */
    @Override
    public void search(String key, String rep) {
        translate(key, false, false);
    }

    /**
     * Resets per-file state: the contexts, the cache, the cached language names (so the next
     * request reads the file languages again) and the pane text. `result` and the prompt history
     * are kept.
     */
    public void close(){
        contexts.clear();
        clearCache();
        sourceLanguage = null;
        targetLanguage = null;

        if (chatPane != null)
            chatPane.setText("");
    }

    /**
     * Tells the resource view that this service is off (-1) and removes the tab registered under
     * `resourceName`.
     */
    @Override
    public void closeResource(){
        topui.getResourceView().setChatGPTService(-1);
        tview.removeTab(resourceName);
    }

    /**
     * Shrinks the font by one point and applies the new family and size to the input attributes
     * and all existing text. Without the document pass, text already styled by "chat" and
     * "default" would keep the old size.
     */
    @Override
    public void minusResource() {
        Font font = chatPane.getFont();

        float size = font.getSize() - 1;
        font = font.deriveFont(size);
        chatPane.setFont(font);

        MutableAttributeSet attr = chatPane.getInputAttributes();
        StyleConstants.setFontFamily(attr, font.getFamily());
        StyleConstants.setFontSize(attr, font.getSize());
        StyledDocument doc = chatPane.getStyledDocument();
        doc.setCharacterAttributes(0, doc.getLength(), attr, false);
    }

    /**
     * Same as `minusResource`, one point larger.
     */
    @Override
    public void plusResource() {
        Font font = chatPane.getFont();

        float size = font.getSize() + 1;
        font = font.deriveFont(size);
        chatPane.setFont(font);

        MutableAttributeSet attr = chatPane.getInputAttributes();
        StyleConstants.setFontFamily(attr, font.getFamily());
        StyleConstants.setFontSize(attr, font.getSize());
        StyledDocument doc = chatPane.getStyledDocument();
        doc.setCharacterAttributes(0, doc.getLength(), attr, false);
    }

    /**
     * Ticks every 200 ms while a request runs. Each tick grows the dots on the new-chat button,
     * so "." becomes ".." and so on. At 10 characters the text wraps back to ".".
     */
    ActionListener timerAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            String s = newChatButton.getText();
            if (s.length() == 10)
                s = ".";
            else
                s += ".";
            newChatButton.setText(s);
        }
    };
}
