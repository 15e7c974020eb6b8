/*
 * Checks, one JUnit case each, the lower-level pieces that the editor jobs depend on: XLIFF
 * loading, language names, glossaries, tag styling, the compact grid and the preferences file.
 * Most inputs are written to a temporary folder or built in memory. The XLIFF and preferences
 * cases also read or change static AppPreferences fields, so they see and leave shared state.
 */
package translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import translator.ui.UITools;
import translator.xliff.XLIFF;

/**
 * The rules that the jobs rest on: reading XLIFF files and glossaries, language names, tags,
 * the settings grid and the preferences file.
 */
class RulesTest {

    /**
     * JUnit injects a fresh temporary directory here and removes it after each test.
     */
    @TempDir
    Path dir;

    @Test
    void xliffKeepsInlineElementsAsTagsAndSetsTheFilesLanguagesAndFolder() throws Exception {
        File file = dir.resolve("a.xlf").toFile();
        // The g element wraps escaped text and the x element is empty, and the unit has no target
        // element at all.
        Files.writeString(file.toPath(), "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">"
                + "<file source-language=\"en-US\" target-language=\"fr-FR\" tool=\"translator\"><body><trans-unit id=\"1\">"
                + "<source>Press <g id=\"1\">A &amp; B</g><x id=\"2\"/>.</source></trans-unit></body></file></xliff>");
        XLIFF xliff = new XLIFF(file);
        // Inline elements come back as raw markup inside the source string, with the entity still
        // escaped, not as parsed child nodes.
        assertEquals("Press <g id=\"1\">A &amp; B</g><x id=\"2\"/>.", xliff.getUnits().get(0).getSource());
        assertEquals("", xliff.getUnits().get(0).getTarget());
        assertTrue(xliff.isCafeTranXLIFF);
        // Loading the file writes its target language and its parent folder into static
        // preferences, which later code reads.
        assertEquals("fr-FR", AppPreferences.fileTLang);
        assertEquals(dir.toFile().getAbsolutePath(), AppPreferences.projectDirectory);
        assertNull(xliff.getWorkflow().getCheckTransUnit());
    }

    @Test
    void languageNamesComeFromTheCodeAndUnknownCodesHaveNone() {
        // A code with a region gives the region in brackets, and a code with no entry gives null
        // rather than an exception.
        assertEquals("French (France)", LanguageCodes.getName("fr-FR"));
        assertEquals("German", LanguageCodes.getName("de"));
        assertNull(LanguageCodes.getName("qq-QQ"));
    }

    @Test
    void aGlossaryIsNamedByItsFileAndListsEachTargetOnceInOrder() throws Exception {
        File file = dir.resolve("terms.txt").toFile();
        // Lines are tab-separated source and target: sheet repeats the target papier, and the last
        // line has no tab.
        Files.writeString(file.toPath(), "paper\tpapier\nprinter\timprimante\nsheet\tpapier\nno target\n");
        GlossaryResource glossary = new GlossaryResource(file);
        assertEquals("terms", glossary.getName());
        // Copying to a List keeps the set's order: papier from the first line, then imprimante,
        // with the repeat and the tab-less line adding nothing.
        assertEquals(List.of("papier", "imprimante"), List.copyOf(glossary.getTargetSet()));
    }

    @Test
    void tagsTakeTheTagsStyleAndParseTagsRemovesThem() throws Exception {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        doc.insertString(0, "Press <g id=\"1\">green</g>", null);
        // Index 7 falls inside the opening g tag, so it takes the 9-point font; index 17 falls
        // inside green, which keeps the 12-point size the document's text has by default.
        XMLHelper.markTags(doc, new Font("Dialog", Font.BOLD, 9));
        assertEquals(9, StyleConstants.getFontSize(doc.getCharacterElement(7).getAttributes()));
        assertEquals(12, StyleConstants.getFontSize(doc.getCharacterElement(17).getAttributes()));
        // parseTags drops the tag markup and keeps the text between the tags.
        assertEquals("Press green", XMLHelper.parseTags(doc.getText(0, doc.getLength())));
    }

    @Test
    void theCompactGridSizesEachColumnByItsWidestCell() {
        JPanel panel = new JPanel(new SpringLayout());
        int[] widths = {40, 90, 70, 20};
        for (int w : widths) {
            JLabel label = new JLabel();
            // Heights are 10 + w/10, which gives 14, 19, 17 and 12 for the four labels in the
            // order they are added.
            label.setPreferredSize(new Dimension(w, 10 + w / 10));
            panel.add(label);
        }
        // Two rows by two columns start at x 3 and y 4, with a 5-pixel gap after each column and a
        // 6-pixel gap after each row. Labels fill the rows left to right, so column 0 holds widths
        // 40 and 70, and column 1 holds 90 and 20.
        UITools.makeCompactGrid(panel, 2, 2, 3, 4, 5, 6);
        panel.setSize(panel.getPreferredSize());
        panel.doLayout();
        // Column 0 is as wide as its widest cell, 70, so column 1 starts at 3 + 70 + 5 = 78.
        assertEquals(3 + 70 + 5, panel.getComponent(1).getX());
        assertEquals(90, panel.getComponent(3).getWidth());
        // Row 0 takes its tallest height, 19, so row 1 starts at 4 + 19 + 6 = 29. The pads follow
        // the last column and row too, so the panel is 173 by 52.
        assertEquals(4 + 19 + 6, panel.getComponent(2).getY());
        assertEquals(new Dimension(3 + 70 + 5 + 90 + 5, 4 + 19 + 6 + 17 + 6), panel.getPreferredSize());
    }

    @Test
    void theTrialCounterIsNotStoredAndABadValueKeepsTheSetting() throws Exception {
        int prompts = AppPreferences.countAIPrompts;
        new File(System.getProperty("user.home")).mkdirs();
        AppPreferences.save();
        File file = new File(System.getProperty("user.home"), "translator.properties");
        String saved = Files.readString(file.toPath());
        // save writes out neither the prompt count nor the trial flag.
        assertFalse(saved.contains("countAIPrompts") || saved.contains("isTrialVersion"));
        // Appends a non-numeric border size and a prompt count to the saved file before reloading
        // it.
        Files.writeString(file.toPath(), saved + "borderSize=wide\ncountAIPrompts=5\n");
        AppPreferences.load();
        // The unreadable value leaves borderSize at 2, as it was, and the count in the file is
        // ignored in favour of the count held in memory.
        assertEquals(2, AppPreferences.borderSize);
        assertEquals(prompts, AppPreferences.countAIPrompts);
    }
}
