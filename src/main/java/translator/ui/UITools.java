package translator.ui;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Layout and input helpers shared by the program's panels.
 */
public class UITools {

    /**
     * Lays out the first rows * cols children of a SpringLayout container as a grid, filled row
     * by row. Each column is as wide as its widest cell and each row as tall as its tallest cell;
     * initialX and initialY place the grid, xPad and yPad separate the cells. The container takes
     * the grid's size.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
        SpringLayout layout = (SpringLayout) parent.getLayout();
        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++)
                width = Spring.max(width, layout.getConstraints(parent.getComponent(r * cols + c)).getWidth());
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints cell = layout.getConstraints(parent.getComponent(r * cols + c));
                cell.setX(x);
                cell.setWidth(width);
            }
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }
        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++)
                height = Spring.max(height, layout.getConstraints(parent.getComponent(r * cols + c)).getHeight());
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints cell = layout.getConstraints(parent.getComponent(r * cols + c));
                cell.setY(y);
                cell.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }
        SpringLayout.Constraints pCons = layout.getConstraints(parent);
        pCons.setConstraint(SpringLayout.SOUTH, y);
        pCons.setConstraint(SpringLayout.EAST, x);
    }

    /**
     * Whether the platform's menu shortcut key (Ctrl, or Command on a Mac) was down.
     */
    public static boolean isShortcutDown(MouseEvent e) {
        return (e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
    }
}
