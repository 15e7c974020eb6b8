/*
 * Holds the program's settings as public static fields and copies them to and from
 * translator.properties in the user's home by reflection, with each field's name as its key.
 * load() must run before the window is built, since views read fonts and other settings in their
 * constructors; main calls it first. save() runs when the main window closes. isStored() decides,
 * for both directions, which fields take part: final fields and the session prompt counter are
 * left out.
 */
package translator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's settings. Each public static field is one setting, kept in translator.properties
 * in the user's home under the field's name. The trial flag and the prompt counter are never
 * read from or written to that file.
 */
public class AppPreferences {

    /**
     * This program holds no licence, so the trial limit of 10 AI prompts a session applies.
     */
    public static final boolean isTrialVersion = true;
    /**
     * AI prompts sent in this session.
     */
    public static int countAIPrompts = 0;

    public static String chatGPTURL = "https://api.openai.com/v1";
    public static String chatGPTAPIKey = "";
    public static String chatGPTModel = "";
    public static int chatGPTModelTTS = 0;
    public static int chatGPTVoiceTTS = 0;
    public static int chatGPTAction = 0;
    public static int chatGPTDefaultPrompt = 0;
    public static int chatGPTDefaultContext = 0;
    public static String chatGPTGlossary = "None";
    /**
     * ResourceView.speak talks only when this is 1, so the default of -1 keeps the voice off.
     */
    public static int chatGPTSpeak = -1;
    public static boolean chatGPTHideButtons = false;
    public static boolean chatGPTPause = false;
    public static String chatGPTPromptTranslate = "Translate from {source} into {target}:";
    public static String chatGPTPromptCheck = "Check this {target} translation of the {source} text:";
    public static String chatGPTPromptM1 = "";
    public static String chatGPTPromptM2 = "";
    public static String chatGPTPromptM3 = "";
    public static String chatGPTPromptM4 = "";
    public static String chatGPTPromptM5 = "";
    public static String chatGPTPromptM6 = "";
    public static String chatGPTPromptM7 = "";
    public static String chatGPTPromptM8 = "";
    public static String chatGPTPromptM9 = "";
    public static String chatGPTPromptM10 = "";
    public static String chatGPTPromptSystem = "";
    public static String chatGPTPromptAssistant = "";
    public static String autoTransferMT = "";
    /**
     * MainView.openSegment speaks the source of the segment it opens when this is 0, and the
     * target of the segment it leaves when this is 1; any other value speaks nothing.
     */
    public static int ttsSpeak = 0;
    public static boolean smartSelection = true;
    public static boolean noWordSeparatorTargetLanguage = false;
    public static boolean selectionRecording = false;
    public static boolean autoSelectionRecording = false;
    public static boolean selectionRecordingContext = false;
    public static boolean matchBoardShortMatchInfo = false;

    public static String fileSLang = "";
    public static String fileTLang = "";
    /**
     * Start folder of the Open dialog; the default is the JVM's temporary directory.
     */
    public static String projectDirectory = System.getProperty("java.io.tmpdir");

    /**
     * main checks only for "Nimbus"; any other value keeps the default look and feel.
     */
    public static String laf = "";
    public static String pfontname = "Dialog";
    public static int pfontstyle = 0;
    public static int pfontsize = 13;
    public static String tfontname = "Dialog";
    public static int tfontsize = 14;
    /**
     * Point size of the font that XMLHelper.markTags gives inline tags when a segment is shown.
     */
    public static int tagsfontsize = 11;
    public static int borderSize = 2;
    public static boolean RTLSource = false;
    public static boolean backGrid = false;
    public static int alpha = 0;
    public static int background = 0;
    public static int foreground = 0;
    public static int selection = 0;
    /**
     * A packed RGB int read by MainView.getMainPanelBackgroundColor; for example 0xFF8800 gives
     * red 255, green 136, blue 0.
     */
    public static int tbackground2 = 0;
    public static int toolBarsForeground = 0;
    public static String pBackgroundIm = "";
    public static String tBackgroundIm = "";

    public static Locale getUserLocale() {
        return Locale.getDefault();
    }

    /**
     * A new File is built on each call, so load and save always use the current user.home.
     */
    private static File getFile() {
        return new File(System.getProperty("user.home"), "translator.properties");
    }

    /**
     * Final fields cannot be set by reflection, so they are neither read nor written. The counter
     * is excluded so that each session starts it at 0.
     */
    private static boolean isStored(Field f) {
        return !Modifier.isFinal(f.getModifiers()) && !f.getName().equals("countAIPrompts");
    }

    /**
     * Keys in the file with no matching public field are ignored, and fields with no key keep
     * their defaults.
     */
    public static void load() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(getFile())) {
            p.load(in);
        } catch (IOException ex) {
            // A missing file, as on first run, or an unreadable one leaves every default in place,
            // and nothing is logged.
            return;
        }
        for (Field f : AppPreferences.class.getFields()) {
            String v = p.getProperty(f.getName());
            if (v == null || !isStored(f))
                continue;
            try {
                // Numbers and flags are trimmed first, so "pfontsize= 15 " gives 15. A value like
                // "abc" throws NumberFormatException, which is logged, and that field keeps its
                // value while the loop goes on. Boolean.parseBoolean turns anything but a
                // case-insensitive "true" into false without error. Strings are stored untrimmed.
                if (f.getType() == int.class)
                    f.setInt(null, Integer.parseInt(v.trim()));
                else if (f.getType() == boolean.class)
                    f.setBoolean(null, Boolean.parseBoolean(v.trim()));
                else
                    f.set(null, v);
            } catch (Exception ex) {
                Logger.getLogger(AppPreferences.class.getName()).log(Level.WARNING, "Bad value of " + f.getName(), ex);
            }
        }
    }

    /**
     * Rebuilds the whole file from the fields, so keys without a field are dropped on each save.
     */
    public static void save() {
        Properties p = new Properties();
        for (Field f : AppPreferences.class.getFields()) {
            if (!isStored(f))
                continue;
            try {
                p.setProperty(f.getName(), String.valueOf(f.get(null)));
            } catch (IllegalAccessException ex) {
                Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // A write failure is only logged and not thrown, so closing the window goes on.
        try (OutputStream out = new FileOutputStream(getFile())) {
            p.store(out, "translator preferences");
        } catch (IOException ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
