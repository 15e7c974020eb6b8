package translator;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new thread when started, then finished() on the event thread.
 */
public abstract class MySwingWorker {

    public abstract Object construct();

    public abstract void finished();

    public void start() {
        Thread t = new Thread(() -> {
            try {
                construct();
            } finally {
                SwingUtilities.invokeLater(this::finished);
            }
        });
        t.start();
    }
}
