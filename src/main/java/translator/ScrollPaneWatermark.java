/*
 * Stretches an image over the viewport's full size, painted after its background and before its
 * view, so it shows only where the view is not opaque.
 */
package translator;

import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JViewport;

/**
 * A viewport that paints an image behind its view.
 */
public class ScrollPaneWatermark extends JViewport {

    private Image image;

    public void setImage(URL url) {
        image = new ImageIcon(url).getImage();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null)
            g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
    }
}
