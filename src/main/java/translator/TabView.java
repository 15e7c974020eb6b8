/*
 * Adds resource tabs, selecting each new one, and removes the first tab with a given title, doing
 * nothing when none matches.
 */
package translator;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * The tabs of the resources.
 */
public class TabView extends JTabbedPane {

    public void addTab(DefaultResource resource, String title, Component component) {
        addTab(title, component);
        setSelectedComponent(component);
    }

    public void removeTab(String title) {
        int i = indexOfTab(title);
        if (i != -1)
            removeTabAt(i);
    }
}
