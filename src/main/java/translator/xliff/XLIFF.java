package translator.xliff;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import translator.AppPreferences;

/**
 * An XLIFF 1.2 file read into a DOM: its languages, its trans-units and the workflow over them.
 */
public class XLIFF {

    /**
     * True when the file was written by this program (tool="translator" on its file element):
     * matches are then stored in the file's units.
     */
    public boolean isCafeTranXLIFF;
    private final List<XLIFFUnit> units = new ArrayList<>();
    private final Workflow workflow;

    /**
     * Reads the file. Its languages and folder become the current file's preferences.
     */
    public XLIFF(File file) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        Element fileElement = (Element) doc.getElementsByTagName("file").item(0);
        if (fileElement == null)
            throw new IllegalArgumentException("Not an XLIFF file: " + file);
        AppPreferences.fileSLang = fileElement.getAttribute("source-language");
        AppPreferences.fileTLang = fileElement.getAttribute("target-language");
        AppPreferences.projectDirectory = file.getAbsoluteFile().getParent();
        isCafeTranXLIFF = "translator".equals(fileElement.getAttribute("tool"));
        NodeList list = doc.getElementsByTagName("trans-unit");
        for (int i = 0; i < list.getLength(); i++)
            units.add(new XLIFFUnit((Element) list.item(i)));
        workflow = new Workflow(units);
    }

    public List<XLIFFUnit> getUnits() {
        return units;
    }

    public Workflow getWorkflow() {
        return workflow;
    }
}
