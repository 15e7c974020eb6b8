/*
 * A modal Options dialog with two buttons. The CT-L1 Linguist button passes this dialog to that
 * resource's setOptions, and OK, labelled from the translator/Bundle bundle in the user's locale,
 * disposes the dialog.
 */
package translator;

import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;

import translator.ai.ChatGPT;

/**
 * The program's Options dialog.
 */
public class Options extends JDialog {

    private final MainView mainView;

    public Options(MainView mainView) {
        super(mainView, "Options", true);
        this.mainView = mainView;
        setLayout(new FlowLayout());
        // Read once when the dialog is built; the button is enabled only when this is non-null, so
        // the listener never calls through null.
        ChatGPT chatGPT = mainView.getResourceView().getChatGPT();
        JButton chatGPTButton = new JButton("CT-L1 Linguist...");
        chatGPTButton.setEnabled(chatGPT != null);
        chatGPTButton.addActionListener(e -> chatGPT.setOptions(this));
        // ResourceBundle.getBundle throws MissingResourceException when the bundle or the "OK" key
        // cannot be found.
        JButton okButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        okButton.addActionListener(e -> dispose());
        add(chatGPTButton);
        add(okButton);
        pack();
        setLocationRelativeTo(mainView);
    }

    public MainView getMainView() {
        return mainView;
    }
}
