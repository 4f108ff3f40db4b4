/*
 * A small background task: construct() runs on its own worker thread, then finished() runs on the
 * event dispatch thread once construct() has returned. start() launches the worker thread.
 */
package linguist;

import javax.swing.SwingUtilities;

public abstract class MySwingWorker {

    private Object value;
    private Thread thread;

    public MySwingWorker() {
        final Runnable doFinished = new Runnable() {
            @Override
            public void run() {
                finished();
            }
        };
        Runnable doConstruct = new Runnable() {
            @Override
            public void run() {
                try {
                    value = construct();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                } finally {
                    thread = null;
                }
                SwingUtilities.invokeLater(doFinished);
            }
        };
        thread = new Thread(doConstruct);
    }

    /**
     * Runs on the worker thread; its result is kept for getValue.
     */
    public abstract Object construct();

    /**
     * Runs on the event dispatch thread after construct has returned.
     */
    public void finished() {
    }

    public Object getValue() {
        return value;
    }

    public void start() {
        Thread t = thread;
        if (t != null) {
            t.start();
        }
    }
}
