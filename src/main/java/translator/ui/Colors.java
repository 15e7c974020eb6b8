package translator.ui;

import java.awt.Color;

import translator.AppPreferences;

/**
 * Colours of the program's controls, from the preferences.
 */
public class Colors {

    /**
     * Icons take the toolbar foreground colour.
     */
    public static Color getIconsColor() {
        return new Color(AppPreferences.toolBarsForeground);
    }
}
