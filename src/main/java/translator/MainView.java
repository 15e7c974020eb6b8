/*
 * Builds the editor window and drives segment editing. Selecting a table row in ProjectView calls
 * openSegment, which stores the target pane's text into the segment being left, moves the workflow
 * to the new row, loads its source and target into the panes, and then triggers speech or a CT-L1
 * Linguist request as the settings ask. openFile installs a new Project and selects row 0, which
 * goes through the same path. main loads the preferences, sets the look and feel, and builds the
 * window on the event thread; closing the window saves the preferences.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import translator.ai.ChatGPT;
import translator.xliff.Workflow;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * The editor's main window: the segment table, the source and target panes, the match board and
 * the resource tabs.
 */
public class MainView extends JFrame {

    private final TabView tabView = new TabView();
    private final MatchBoard matchBoard = new MatchBoard();
    /**
     * targetView is built before sourceView because SourceView binds its AutoText prompter to the
     * target pane.
     */
    private final TargetView targetView;
    private final SourceView sourceView;
    private final ProjectView projectView;
    private final ResourceView resourceView;
    /**
     * The last of the two text panes to gain focus; it stays null until one does.
     */
    private JTextComponent focusedTextComponent;

    public MainView() {
        super("Translator");
        targetView = new TargetView(this);
        sourceView = new SourceView(targetView.getPane());
        projectView = new ProjectView(this);
        resourceView = new ResourceView(this);
        // One listener serves both panes; the cast holds because it is added only to these two
        // text panes.
        FocusAdapter focus = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        };
        getSourcePane().addFocusListener(focus);
        getTargetPane().addFocusListener(focus);

        // Source, target and match board share the height equally, with a 4-pixel gap between
        // rows.
        JPanel editor = new JPanel(new GridLayout(3, 1, 0, 4));
        editor.add(sourceView);
        editor.add(targetView);
        editor.add(matchBoard);
        JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, projectView, editor);
        // The vertical split gives 40% of extra height to the segment table, and the horizontal
        // split gives 55% of extra width to the left side.
        left.setResizeWeight(0.4);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, tabView);
        split.setResizeWeight(0.55);
        add(split, BorderLayout.CENTER);
        setJMenuBar(createMenuBar());

        // Starts CT-L1 Linguist at startup, matching its menu item, which starts checked.
        resourceView.setChatGPTService(0);

        // windowClosing runs before the frame is disposed, so the preferences are saved on each
        // close.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                AppPreferences.save();
            }
        });
        setSize(1200, 800);
    }

    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();

        JMenu file = new JMenu("File");
        JMenuItem open = new JMenuItem("Open...");
        open.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(AppPreferences.projectDirectory);
            chooser.setFileFilter(new FileNameExtensionFilter("XLIFF files", "xlf", "xliff"));
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                if (resourceView.getChatGPT() != null)
                    resourceView.getChatGPT().close();
                openFile(chooser.getSelectedFile());
            }
        });
        file.add(open);
        bar.add(file);

        JMenu segment = new JMenu("Segment");
        JMenuItem next = new JMenuItem("Next segment");
        // The next row is the workflow's index plus one. With 10 units and index 9, i is 10, which
        // is not below 10, so nothing happens at the last segment. Before any file is opened the
        // project's XLIFF is null and the item does nothing.
        next.addActionListener(e -> {
            XLIFF xliff = projectView.getProject().getXLIFF();
            if (xliff != null) {
                int i = xliff.getWorkflow().getIndex() + 1;
                if (i < xliff.getUnits().size())
                    projectView.selectSegment(i);
            }
        });
        segment.add(next);
        bar.add(segment);

        JMenu resources = new JMenu("Resources");
        JMenuItem search = new JMenuItem("Search selection");
        search.addActionListener(e -> {
            // getSelectedText gives null when nothing is selected, so the whole source text is
            // searched instead.
            String text = focusedTextComponent != null ? focusedTextComponent.getSelectedText() : null;
            if (text == null)
                text = getSourcePane().getText();
            resourceView.search(text);
        });
        resources.add(search);
        JCheckBoxMenuItem linguist = new JCheckBoxMenuItem("CT-L1 Linguist", true);
        // Checking calls setChatGPTService(0), which creates the resource only when none exists.
        // Unchecking closes it through closeResource.
        linguist.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED)
                resourceView.setChatGPTService(0);
            else if (resourceView.getChatGPT() != null)
                resourceView.getChatGPT().closeResource();
        });
        resources.add(linguist);
        JMenuItem larger = new JMenuItem("Larger font");
        larger.addActionListener(e -> resourceView.plusResource());
        resources.add(larger);
        JMenuItem smaller = new JMenuItem("Smaller font");
        smaller.addActionListener(e -> resourceView.minusResource());
        resources.add(smaller);
        resources.addSeparator();
        JMenuItem options = new JMenuItem("Options...");
        // Each choice builds a new modal dialog, and setVisible blocks until its OK button
        // disposes it.
        options.addActionListener(e -> new Options(this).setVisible(true));
        resources.add(options);
        bar.add(resources);
        return bar;
    }

    /**
     * Opens an XLIFF file on its first segment.
     */
    public void openFile(File file) {
        // The new Project is installed only after the XLIFF has been read, so a file that fails to
        // load leaves the open project untouched. The error is logged and shown to the user.
        try {
            XLIFF xliff = new XLIFF(file);
            projectView.setProject(new Project(xliff));
            setTitle("Translator - " + file.getName());
            // Selecting row 0 fires the table's selection listener, which calls openSegment(0). A
            // file with no units opens no segment.
            if (!xliff.getUnits().isEmpty())
                projectView.selectSegment(0);
        } catch (Exception ex) {
            Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Cannot open " + file + ": " + ex.getMessage());
        }
    }

    /**
     * Leaves the open segment, storing its target, and opens the segment of the given row.
     */
    void openSegment(int row) {
        // Reached only through a row selection, which needs rows, so the project has an XLIFF
        // here.
        Workflow workflow = projectView.getProject().getXLIFF().getWorkflow();
        // When this is null, nothing is stored and the method goes straight to the new row.
        XLIFFUnit unit = workflow.getCheckTransUnit();
        if (unit != null) {
            // Re-selecting the open row returns early, so the pane text is neither written back
            // nor reloaded.
            if (workflow.getIndex() == row)
                return;
            // Read before moveTo and the pane reloads below, which replace this text.
            String target = getTargetPane().getText();
            unit.setTarget(target);
            // A target that the user edited is no longer the match it came from.
            if (targetView.isEdited())
                unit.removeMatch(false);
            projectView.repaint();
            // The tags are stripped so only words are spoken; speak itself does nothing unless the
            // AI voice is chosen.
            if (AppPreferences.ttsSpeak == 1)
                resourceView.speak(XMLHelper.parseTags(target));
        }
        unit = workflow.moveTo(row);
        // setText fires the target pane's document events, which set the edited flag.
        // setEdited(false) must therefore follow these calls, or every opened segment would count
        // as edited.
        showSegmentText(getSourcePane(), unit.getSource());
        showSegmentText(getTargetPane(), unit.getTarget());
        // Any match shown belonged to the segment just left.
        matchBoard.clear();
        targetView.setEdited(false);
        if (AppPreferences.ttsSpeak == 0)
            resourceView.speak(XMLHelper.parseTags(unit.getSource()));
        ChatGPT chatGPT = resourceView.getChatGPT();
        // With action 1, each opened segment's source, tags included, is sent to CT-L1 Linguist
        // without a user step.
        if (AppPreferences.chatGPTAction == 1 && chatGPT != null)
            chatGPT.message(unit.getSource(), false);
    }

    /**
     * The caret goes to 0 so that long text shows from its start. Tags get the pane's font family
     * and style at the tagsfontsize size.
     */
    private void showSegmentText(JTextPane pane, String text) {
        pane.setText(text);
        pane.setCaretPosition(0);
        try {
            XMLHelper.markTags(pane.getStyledDocument(), pane.getFont().deriveFont((float) AppPreferences.tagsfontsize));
        } catch (BadLocationException ex) {
            Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public TabView getTabView() {
        return tabView;
    }

    public SourceView getSourceView() {
        return sourceView;
    }

    public TargetView getTargetView() {
        return targetView;
    }

    public ResourceView getResourceView() {
        return resourceView;
    }

    public ProjectView getProjectView() {
        return projectView;
    }

    public MatchBoard getMatchBoard() {
        return matchBoard;
    }

    public JTextPane getSourcePane() {
        return sourceView.getPane();
    }

    public JTextPane getTargetPane() {
        return targetView.getPane();
    }

    public Color getMainPanelBackgroundColor() {
        return new Color(AppPreferences.tbackground2);
    }

    /**
     * Keeps the RGB of color and replaces its alpha. Color rejects an alpha outside 0 to 255 with
     * IllegalArgumentException.
     */
    public Color toAlphaColor(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /**
     * Remembers the text component that last had the focus, for Search selection.
     */
    public void setFocusedTextComponent(JTextComponent component) {
        focusedTextComponent = component;
    }

    /**
     * Delegates to the viewport, which loads the image and repaints.
     */
    public void setBackgroudImage(URL url, ScrollPaneWatermark viewport) {
        viewport.setImage(url);
    }

    /**
     * Starts the editor: java -jar translator.jar [file.xlf [glossary.txt ...]]
     */
    public static void main(String[] args) {
        // Preferences and the look and feel must be set before any component is created, since
        // both are read when components are built.
        AppPreferences.load();
        if (AppPreferences.laf.equals("Nimbus")) {
            try {
                // A failure to install Nimbus is only logged, and the default look and feel stays.
                for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                    if (info.getName().equals("Nimbus"))
                        UIManager.setLookAndFeel(info.getClassName());
                }
            } catch (Exception ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        // The window is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            MainView view = new MainView();
            // Arguments after the first are glossaries; one that cannot be read is logged and
            // skipped, and the others still load.
            for (int i = 1; i < args.length; i++) {
                try {
                    view.getResourceView().addGlossary(new File(args[i]));
                } catch (Exception ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, "Cannot read glossary " + args[i], ex);
                }
            }
            // The file opens before the window is shown, so an error dialog may appear first.
            if (args.length > 0)
                view.openFile(new File(args[0]));
            view.setVisible(true);
        });
    }
}
