package translator;

import java.awt.Font;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The inline tags of segment text: XML elements such as {@code <g id="1">} kept as text.
 */
public class XMLHelper {

    private static final Pattern TAG = Pattern.compile("<[^<>]*>");

    /**
     * Gives each tag of the document the document's "Tags" style, set to the given font.
     */
    public static void markTags(StyledDocument doc, Font font) throws BadLocationException {
        Style style = doc.getStyle("Tags");
        if (style == null)
            style = doc.addStyle("Tags", null);
        StyleConstants.setFontFamily(style, font.getFamily());
        StyleConstants.setFontSize(style, font.getSize());
        StyleConstants.setBold(style, font.isBold());
        Matcher m = TAG.matcher(doc.getText(0, doc.getLength()));
        while (m.find())
            doc.setCharacterAttributes(m.start(), m.end() - m.start(), style, false);
    }

    /**
     * The text without its tags.
     */
    public static String parseTags(String s) {
        return TAG.matcher(s).replaceAll("");
    }
}
