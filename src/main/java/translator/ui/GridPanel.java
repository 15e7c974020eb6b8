package translator.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

import translator.AppPreferences;

/**
 * A panel that paints a light grid behind its children when the backGrid preference is on.
 */
public class GridPanel extends JPanel {

    private static final int STEP = 16;

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (AppPreferences.backGrid) {
            g.setColor(new Color(0, 0, 0, 20));
            for (int x = 0; x < getWidth(); x += STEP)
                g.drawLine(x, 0, x, getHeight());
            for (int y = 0; y < getHeight(); y += STEP)
                g.drawLine(0, y, getWidth(), y);
        }
    }

    /**
     * The colour with each of its red, green and blue parts multiplied by factor.
     */
    public static Color darker(Color c, double factor) {
        return new Color(Math.max((int) (c.getRed() * factor), 0),
                Math.max((int) (c.getGreen() * factor), 0),
                Math.max((int) (c.getBlue() * factor), 0),
                c.getAlpha());
    }
}
