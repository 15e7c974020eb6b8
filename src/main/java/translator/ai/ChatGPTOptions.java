/*
 * A modal Swing dialog for editing the ChatGPT settings kept in static AppPreferences fields. init
 * copies each stored value into a widget and lays the widgets out on two tabs. OK writes them all
 * back, then calls setPrompts and setButtonsText on the ChatGPT object and disposes the dialog.
 * Cancel, Escape and closing the window only dispose, so those edits are dropped. The transfer
 * checkbox and the selected tab are exceptions: their listeners write
 * AppPreferences.autoTransferMT and ChatGPT.selectedOptionsTab at once, so Cancel does not undo
 * them.
 */
package translator.ai;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import translator.AppPreferences;
import translator.GlossaryResource;
import translator.MainView;
import translator.Options;
import translator.ResourceView;
import translator.ui.UITools;
import translator.web.AmazonTTS;

/**
 * Acts as the ActionListener for its own OK, Cancel and Help buttons. The checkbox, tab and key
 * bindings use anonymous listeners.
 */
final class ChatGPTOptions extends JDialog implements ActionListener {

    /**
     * Can be null when the Options dialog has no main view. init then leaves out the glossary
     * names and the Polly checkbox, because both come from parent.getResourceView().
     */
    private MainView parent;
    private JComboBox modelsBox;
    private JComboBox audioModelsBox;
    private JComboBox voiceBox;
    private JComboBox speakBox;
    private JComboBox defaultBox;
    private JComboBox glossaryBox;    
    private JComboBox actionBox;
    /**
     * Stays null unless the main view offers an Amazon TTS service. The layout code and the OK
     * handler both test for null before using it.
     */
    private JCheckBox pollyBox;
    private JCheckBox speechBox;
    /**
     * Its preferred height also sets the height of every prompt field built in init.
     */
    private JTextField keyField = null;
    private JTextField translateField = null;
    private JTextField checkField = null;
    private JTextField m1Field = null;
    private JTextField m2Field = null;
    private JTextField m3Field = null;
    private JTextField m4Field = null;
    private JTextField m5Field = null;
    private JTextField m6Field = null;
    private JTextField m7Field = null;
    private JTextField m8Field = null;
    private JTextField m9Field = null;
    private JTextField m10Field = null;
    private JTextPane systemArea;
    private JTextPane assistantArea;    
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private ChatGPT chatGPT;

    /**
     * Builds the dialog owned by the Options window and takes the main view from it. init must run
     * before pack so that pack can size the dialog to the finished layout.
     */
    public ChatGPTOptions(Options options, ChatGPT chatGPT, String title) {
        super(options, title, true);
        this.chatGPT = chatGPT;
        parent = options.getMainView();
        setResizable(true);
        setLayout(new BorderLayout());
        // Enabling window events lets the processWindowEvent override below see WINDOW_CLOSING, so
        // closing the window goes through cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // If init throws, the stack trace is printed and pack is skipped. The dialog still exists
        // but may be only partly built.
        try {
            init();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as the other constructor, except the dialog is owned directly by the main view.
     */
    public ChatGPTOptions(MainView parent, ChatGPT chatGPT, String title) {
        super(parent, title, true);
        this.parent = parent;
        this.chatGPT = chatGPT;
        setResizable(true);
        setLayout(new BorderLayout());
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            init();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The order of the add calls below matters. The grid code lays each panel's children out two
     * per row in the order they were added, so every label must come right before its widget.
     */
    private void init() throws Exception {
        
        // The model box is editable, so a model name not in this list can be typed in or shown.
        // The empty last entry lets the user clear the choice, and OK then keeps the stored model
        // instead of saving an empty one.
        String models[] = {"gpt-3.5-turbo", "gpt-4", ""};
        String modelsAudio[] = {"tts-1 optimized for speed", "tts-1-hd optimized for quality"};
        String defaultMessages[] = {"Prompt 1", "Prompt 2", "Prompt 3", "Prompt 4", "Prompt 5", "Prompt 6", "Prompt 7", "Prompt 8", "Prompt 9", "Prompt 10", "Prompt 11", "Prompt 12"};
        String actions[] = {"Manual", "Automatic on the next segment", "Automatic on selection"};        
        
        JLabel keyLabel = new JLabel("API key:");
        keyField = new JTextField();
        keyField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        keyField.setText(AppPreferences.chatGPTAPIKey);
        keyField.setMargin(new Insets(0, 2, 0, 0));
        keyField.setCaretPosition(0);
        JLabel modelLabel = new JLabel("Model:");
        modelsBox = new JComboBox(models);
        modelsBox.setEditable(true);
        // Only a non-empty stored model is selected. Otherwise the first entry stays selected.
        if (AppPreferences.chatGPTModel.length() > 0) {
            modelsBox.setSelectedItem(AppPreferences.chatGPTModel);
        }          
        JLabel modelAudioLabel = new JLabel("Audio model:");        
        audioModelsBox = new JComboBox(modelsAudio);
        audioModelsBox.setEditable(true);
        // The stored index is used without a range check, so it must be -1, 0 or 1. A larger value
        // makes setSelectedIndex throw, which the constructor catches. A name typed into this
        // editable box is saved by OK as index -1, which clears the selection the next time the
        // dialog opens.
        audioModelsBox.setSelectedIndex(AppPreferences.chatGPTModelTTS);  
        JLabel actionLabel = new JLabel("Action:");
        actionBox = new JComboBox(actions);
        // Like the audio model, the action and automatic prompt indexes go straight to
        // setSelectedIndex. They must lie in 0..2 and 0..11.
        actionBox.setSelectedIndex(AppPreferences.chatGPTAction);        
        JLabel defaultLabel = new JLabel("Automatic prompt:");
        defaultBox = new JComboBox(defaultMessages);
        defaultBox.setSelectedIndex(AppPreferences.chatGPTDefaultPrompt);
        JLabel speakLabel = new JLabel(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK")+":");
        String[] sp = {"Source", "Target", "Selection", "Response"};
        speakBox = new JComboBox(sp);
        // A stored index past the end of the list is ignored, and the first entry, Source, stays
        // selected. The same rule applies to the voice index below.
        if(AppPreferences.ttsSpeak < sp.length) speakBox.setSelectedIndex(AppPreferences.ttsSpeak);
        JLabel voicesLabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VOICE")+":");
        
        
        String[] voices = {"Alloy", "Echo", "Fable", "Onyx", "Nova", "Shimmer"};
        voiceBox = new JComboBox(voices);
        if(AppPreferences.chatGPTVoiceTTS < voices.length) voiceBox.setSelectedIndex(AppPreferences.chatGPTVoiceTTS);
        
        JLabel glossaryLabel = new JLabel("Glossary:");
        // "None" is always the first item, followed by every glossary that has a non-empty name.
        // Glossaries with a null or empty name are left out.
        glossaryBox = new JComboBox();
        glossaryBox.addItem("None");
        if (parent != null) {
            List<GlossaryResource> glossaries = parent.getResourceView().getGlossaries();
            for (int i = 0; i < glossaries.size(); i++) {
                GlossaryResource glossary = glossaries.get(i);
                String name = glossary.getName();
                if (name != null && name.length() > 0) {
                    glossaryBox.addItem(name);
                }
            }          
        }        
        // The box is not editable, so a stored name that no longer matches any item is ignored and
        // "None" stays selected.
        glossaryBox.setSelectedItem(AppPreferences.chatGPTGlossary);
        
        systemArea = new JTextPane();
        systemArea.setText(AppPreferences.chatGPTPromptSystem);
        systemArea.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));
        systemArea.setMargin(new Insets(3, 3, 3, 3));
        JScrollPane jScrollPane1 = new JScrollPane(systemArea);
        // When the source language is right-to-left, the scroll pane and the text pane inside it
        // are both switched to right-to-left orientation.
        if (AppPreferences.RTLSource) {
            jScrollPane1.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        jScrollPane1.setPreferredSize(new Dimension(600,80));
        
        assistantArea = new JTextPane();
        assistantArea.setText(AppPreferences.chatGPTPromptAssistant);
        assistantArea.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));
        assistantArea.setMargin(new Insets(3, 3, 3, 3));
        JScrollPane jScrollPane2 = new JScrollPane(assistantArea);
        if (AppPreferences.RTLSource) {
            jScrollPane2.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        jScrollPane2.setPreferredSize(new Dimension(600,80));
        
        JLabel contextLabel1 = new JLabel("General context:");
        contextLabel1.setHorizontalAlignment(JLabel.CENTER);        
        
        JLabel contextLabel2 = new JLabel("Specific context:");
        contextLabel2.setHorizontalAlignment(JLabel.CENTER);
        
        // The fields map to prompts as follows: translateField is Prompt 1, checkField is Prompt
        // 2, and m1Field through m10Field are Prompts 3 to 12. OK saves them back to the same
        // preference fields they were loaded from.
        JLabel translateLabel = new JLabel("Prompt 1:");
        translateField = new JTextField(AppPreferences.chatGPTPromptTranslate);
        translateField.setPreferredSize(new Dimension(800, keyField.getPreferredSize().height));
        translateField.setMargin(new Insets(0, 2, 0, 0));
        translateField.setCaretPosition(0);
        
        JLabel checkLabel = new JLabel("Prompt 2:");
        checkField = new JTextField(AppPreferences.chatGPTPromptCheck);
        checkField.setPreferredSize(new Dimension(800, keyField.getPreferredSize().height));
        checkField.setMargin(new Insets(0, 2, 0, 0));
        checkField.setCaretPosition(0);
        
        JLabel m1Label = new JLabel("Prompt 3:");
        m1Field = new JTextField(AppPreferences.chatGPTPromptM1);
        // This field asks for width 600, while the other prompt fields ask for 800.
        m1Field.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        m1Field.setMargin(new Insets(0, 2, 0, 0));
        m1Field.setCaretPosition(0);
        
        JLabel m2Label = new JLabel("Prompt 4:");
        m2Field = new JTextField(AppPreferences.chatGPTPromptM2);
        m2Field.setPreferredSize(new Dimension(800, keyField.getPreferredSize().height));
        m2Field.setMargin(new Insets(0, 2, 0, 0));
        m2Field.setCaretPosition(0);
        
        JLabel m3Label = new JLabel("Prompt 5:");
        m3Field = new JTextField(AppPreferences.chatGPTPromptM3);
        m3Field.setPreferredSize(new Dimension(800, keyField.getPreferredSize().height));
        m3Field.setMargin(new Insets(0, 2, 0, 0));
        m3Field.setCaretPosition(0);
        
        JLabel m4Label = new JLabel("Prompt 6:");
        m4Field = new JTextField(AppPreferences.chatGPTPromptM4);
        m4Field.setPreferredSize(new Dimension(800, keyField.getPreferredSize().height));
        m4Field.setMargin(new Insets(0, 2, 0, 0));
        m4Field.setCaretPosition(0);
        
        JLabel m5Label = new JLabel("Prompt 7:");
        m5Field = new JTextField(AppPreferences.chatGPTPromptM5);
        m5Field.setPreferredSize(new Dimension(800, keyField.getPreferredSize().height));
        m5Field.setMargin(new Insets(0, 2, 0, 0));
        m5Field.setCaretPosition(0);
        
        JLabel m6Label = new JLabel("Prompt 8:");
        m6Field = new JTextField(AppPreferences.chatGPTPromptM6);
        m6Field.setPreferredSize(new Dimension(800, keyField.getPreferredSize().height));
        m6Field.setMargin(new Insets(0, 2, 0, 0));
        m6Field.setCaretPosition(0);
        
        JLabel m7Label = new JLabel("Prompt 9:");
        m7Field = new JTextField(AppPreferences.chatGPTPromptM7);
        m7Field.setPreferredSize(new Dimension(800, keyField.getPreferredSize().height));
        m7Field.setMargin(new Insets(0, 2, 0, 0));
        m7Field.setCaretPosition(0);
        
        JLabel m8Label = new JLabel("Prompt 10:");
        m8Field = new JTextField(AppPreferences.chatGPTPromptM8);
        m8Field.setPreferredSize(new Dimension(800, keyField.getPreferredSize().height));
        m8Field.setMargin(new Insets(0, 2, 0, 0));
        m8Field.setCaretPosition(0);
        
        JLabel m9Label = new JLabel("Prompt 11:");
        m9Field = new JTextField(AppPreferences.chatGPTPromptM9);
        m9Field.setPreferredSize(new Dimension(800, keyField.getPreferredSize().height));
        m9Field.setMargin(new Insets(0, 2, 0, 0));
        m9Field.setCaretPosition(0);
        
        JLabel m10Label = new JLabel("Prompt 12:");
        m10Field = new JTextField(AppPreferences.chatGPTPromptM10);
        m10Field.setPreferredSize(new Dimension(800, keyField.getPreferredSize().height));
        m10Field.setMargin(new Insets(0, 2, 0, 0));
        m10Field.setCaretPosition(0);
        
        JCheckBox transferBox = new JCheckBox(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER TO TARGET SEGMENTS"));
        // The box is checked only when automatic transfer names this engine's short name. It is
        // set before the listener is added, so loading the value does not fire a write.
        if(AppPreferences.autoTransferMT.equals(chatGPT.getShortName())) transferBox.setSelected(true);
        transferBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Writes at once rather than on OK. Checking the box claims automatic transfer for
                // this engine, and unchecking it clears the setting for every engine by storing an
                // empty string.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.autoTransferMT = chatGPT.getShortName();
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    AppPreferences.autoTransferMT = "";
                }
            }
        });  
        
        String aiVoice = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AI-GENERATED VOICE");
        speechBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK")+" "+aiVoice);
        // chatGPTSpeak holds the speech choice: 1 means the AI-generated voice, 0 means Amazon
        // Polly, and -1 means no speech.
        if(AppPreferences.chatGPTSpeak == 1) speechBox.setSelected(true);
        
        // This must equal the number of label and widget pairs added to panel2 below. The ten
        // fixed rows are key, model, audio model, voice, action, automatic prompt, glossary,
        // speak, AI voice and transfer; the Polly row makes eleven. A mismatch breaks the grid
        // layout.
        int rows = 10;
        if (parent != null) {
            AmazonTTS polly = parent.getResourceView().getAmazonTTSService();
            if (polly != null) {
                pollyBox = new JCheckBox(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK THROUGH AMAZON POLLY"));
                if(AppPreferences.chatGPTSpeak == 0) pollyBox.setSelected(true);
                rows++;
            }
        }

        JPanel panel2 = new JPanel();
        panel2.setBorder(new EmptyBorder(10, 20, 0, 5));
        panel2.setLayout(new SpringLayout());
        JPanel panel3 = new JPanel();
        panel3.setBorder(new EmptyBorder(10, 20, 0, 5));
        panel3.setLayout(new SpringLayout());
        JPanel panel5 = new JPanel();
        // panel2 sits in the NORTH slot of panel5, so the grid keeps its preferred height instead
        // of stretching to fill the tab.
        panel5.setLayout(new BorderLayout());
        panel5.add(panel2, BorderLayout.NORTH);
        panel2.add(keyLabel);
        panel2.add(keyField);
        panel2.add(modelLabel);
        panel2.add(modelsBox);        
        panel2.add(modelAudioLabel);
        panel2.add(audioModelsBox); 
        panel2.add(voicesLabel);
        panel2.add(voiceBox);   
        panel2.add(actionLabel);
        panel2.add(actionBox);        
        panel2.add(defaultLabel);
        panel2.add(defaultBox);        
        panel3.add(contextLabel1);
        panel3.add(jScrollPane1);   
        panel3.add(contextLabel2);
        panel3.add(jScrollPane2); 
        panel3.add(translateLabel);
        panel3.add(translateField);
        panel3.add(checkLabel);
        panel3.add(checkField);
        panel3.add(m1Label);
        panel3.add(m1Field);
        panel3.add(m2Label);
        panel3.add(m2Field);
        panel3.add(m3Label);
        panel3.add(m3Field);
        panel3.add(m4Label);
        panel3.add(m4Field);
        panel3.add(m5Label);
        panel3.add(m5Field);
        panel3.add(m6Label);
        panel3.add(m6Field);
        panel3.add(m7Label);
        panel3.add(m7Field);
        panel3.add(m8Label);
        panel3.add(m8Field);
        panel3.add(m9Label);
        panel3.add(m9Field);
        panel3.add(m10Label);
        panel3.add(m10Field);
        panel2.add(glossaryLabel);
        panel2.add(glossaryBox);         
        panel2.add(speakLabel);
        panel2.add(speakBox);         
        // An empty label fills the label column, so each checkbox lines up with the widget column.
        panel2.add(new JLabel(""));
        panel2.add(speechBox);
        if(pollyBox != null){
            panel2.add(new JLabel(""));
            panel2.add(pollyBox);
        }
        panel2.add(new JLabel(""));
        panel2.add(transferBox);   
        UITools.makeCompactGrid(panel2, rows, 2, 0, 0, 10, 5);
        // Fourteen rows: the two context panes plus the twelve prompt fields.
        UITools.makeCompactGrid(panel3, 14, 2, 0, 0, 10, 5);
        JTabbedPane jTab = new JTabbedPane();
        jTab.addTab("CT-L1", panel5);
        jTab.addTab("Prompts", panel3);
        // The tab index is kept in a static field, so each new dialog opens on the tab that was
        // last shown. It is restored before the listener is added, so restoring it does not
        // trigger a write.
        jTab.setSelectedIndex(ChatGPT.selectedOptionsTab);
        jTab.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (e.getSource() instanceof JTabbedPane) {
                    ChatGPT.selectedOptionsTab = jTab.getSelectedIndex();
                }
            }
        });  
        JPanel panel4 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel4.setBorder(new EmptyBorder(5, 20, 5, 5));
        // The session token count is shown beside the buttons only once it is above zero.
        if (ChatGPTAPI.tokens > 0) {
            String tokenText = "Total number of tokens in this session: " + ChatGPTAPI.tokens;
            JLabel tokens = new JLabel(tokenText);
            panel4.add(tokens);
        }
        okButton = new JButton(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        cancelButton = new JButton(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        helpButton = new JButton(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HELP"));
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        panel4.add(okButton);
        panel4.add(cancelButton);
        panel4.add(helpButton);        
        add(jTab, BorderLayout.CENTER);
        add(panel4, BorderLayout.SOUTH);      
        // Enter and Escape are bound on the tab pane as an ancestor of the focused component. They
        // work anywhere inside the tabs, and doClick sends them through actionPerformed just like
        // a mouse click. In the two multi-line context panes, the text pane's own Enter binding,
        // which inserts a line break, is used first.
        jTab.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                okButton.doClick();
            }
        });
        jTab.getActionMap().put("ESC", new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButton.doClick();
            }
        });        
        jTab.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        jTab.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");   
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Closing the window discards edits the same way Cancel does. The super call still runs so
        // that normal window event handling continues.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }

        super.processWindowEvent(e);
    }

    /**
     * All three exits end here: Cancel, closing the window, and the end of OK. Only OK writes
     * anything first.
     */
    private void cancel() {
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Help opens a fixed web page through ResourceView.browse. A URI that cannot be parsed is
        // only logged, and the dialog stays open.
        if (e.getSource() == helpButton) {
            try {
                String urlText = "https://helpdesk.example/support/solutions/folders/6000242645";
                URI uri = new URI(urlText);
                ResourceView.browse(uri);
            } catch (URISyntaxException ex) {
                Logger.getLogger(ChatGPTOptions.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (e.getSource() == cancelButton) {
            cancel();
        } else if (e.getSource() == okButton) {
            // For the editable box this is the current text. If it is empty, as with the blank
            // list entry, the stored model is left unchanged.
            String mod = modelsBox.getSelectedItem().toString();
            if (mod != null && mod.length() > 0) {
                AppPreferences.chatGPTModel = mod;
            }
            AppPreferences.chatGPTModelTTS = audioModelsBox.getSelectedIndex();
            // Every text value is trimmed before it is stored, so leading and trailing whitespace,
            // including blank lines around the context text, is never saved.
            AppPreferences.chatGPTAPIKey = keyField.getText().trim();
            AppPreferences.chatGPTPromptTranslate = translateField.getText().trim();
            AppPreferences.chatGPTPromptCheck = checkField.getText().trim();
            AppPreferences.chatGPTPromptM1 = m1Field.getText().trim();
            AppPreferences.chatGPTPromptM2 = m2Field.getText().trim();
            AppPreferences.chatGPTPromptM3 = m3Field.getText().trim();
            AppPreferences.chatGPTPromptM4 = m4Field.getText().trim();
            AppPreferences.chatGPTPromptM5 = m5Field.getText().trim();
            AppPreferences.chatGPTPromptM6 = m6Field.getText().trim();
            AppPreferences.chatGPTPromptM7 = m7Field.getText().trim();
            AppPreferences.chatGPTPromptM8 = m8Field.getText().trim();
            AppPreferences.chatGPTPromptM9 = m9Field.getText().trim();
            AppPreferences.chatGPTPromptM10 = m10Field.getText().trim();
            AppPreferences.chatGPTPromptSystem = systemArea.getText().trim();
            AppPreferences.chatGPTPromptAssistant = assistantArea.getText().trim();
            AppPreferences.chatGPTDefaultPrompt = defaultBox.getSelectedIndex();
            // The glossary is stored by name, not by index, and "None" when no glossary is chosen.
            // That is why the next load can match it with setSelectedItem.
            AppPreferences.chatGPTGlossary = glossaryBox.getSelectedItem().toString();
            AppPreferences.chatGPTAction = actionBox.getSelectedIndex();
            AppPreferences.ttsSpeak = speakBox.getSelectedIndex();
            AppPreferences.chatGPTVoiceTTS = voiceBox.getSelectedIndex();
            // The default context is reset to 0 on every save, whatever it was before.
            AppPreferences.chatGPTDefaultContext = 0;
            // Example: AI voice checked and Polly unchecked gives 1; neither checked gives -1;
            // Polly checked gives 0 whatever the AI voice box shows.
            if (speechBox.isSelected()) {
                AppPreferences.chatGPTSpeak = 1;
            } else {
                AppPreferences.chatGPTSpeak = -1;
            }   
            // the Polly choice takes precedence over the AI-generated voice
            if (pollyBox != null && pollyBox.isSelected()) {
                AppPreferences.chatGPTSpeak = 0;
            }
            // Runs only after every preference has been written, so the ChatGPT object reads the
            // new values. The dialog is disposed afterwards.
            chatGPT.setPrompts();
            chatGPT.setButtonsText();
            cancel();
        }
    }
}
