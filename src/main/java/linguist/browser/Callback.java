/*
 * Routes a callback value to its implementation on the thread a UI toolkit requires. Subclasses
 * supply run and isValidThread, as EDT and FX do for Swing and JavaFX. call and callHTML run the
 * implementation directly when already on that thread, and otherwise queue it, returning before it
 * runs.
 */
package linguist.browser;

import java.awt.EventQueue;

import javafx.application.Platform;

public abstract class Callback<T> {

    /**
     * Required to properly execute the callback on the thread that JavaFX or
     * AWT requires.
     */
    protected abstract void run(Runnable action);

    /**
     * Returns {@code true} if the current thread is the correct thread to
     * execute the callback implementation.
     */
    protected abstract boolean isValidThread();

    /**
     * Implements the callback logic.
     */
    protected abstract void callImpl(T value);

    /**
     * Second entry point, reached through callHTML, with the same threading rules as callImpl.
     */
    protected abstract void callImplHTML(T value);

    /**
     * Will automatically invoke the {@link #callImpl} on the correct thread.
     */
    public final void call(final T value) {

        // Running inline on the right thread keeps ordering with the caller's other work; a queued
        // call runs only after the caller's current event finishes.
        if (isValidThread()) {
            callImpl(value);
        } else {
            run(new Runnable() {

                @Override
                public void run() {
                    callImpl(value);
                }
            });
        }
    }

    /**
     * Same routing as call, but ends in callImplHTML.
     */
    public final void callHTML(final T value) {

        if (isValidThread()) {
            callImplHTML(value);
        } else {
            run(new Runnable() {

                @Override
                public void run() {
                    callImplHTML(value);
                }
            });
        }
    }

    /**
     * Used for implementing the callback in the event dispatch thread.
     *
     * @see EventQueue#invokeLater(Runnable)
     */
    public static abstract class EDT<T> extends Callback<T> {

        @Override
        protected final void run(Runnable action) {
            EventQueue.invokeLater(action);
        }

        @Override
        protected final boolean isValidThread() {
            return EventQueue.isDispatchThread();
        }
    }

    /**
     * Used for implementing the callback on the FX application thread.
     *
     * @see Platform#runLater(Runnable)
     */
    public static abstract class FX<T> extends Callback<T> {

        @Override
        protected final void run(Runnable action) {
            Platform.runLater(action);
        }

        @Override
        protected final boolean isValidThread() {
            return Platform.isFxApplicationThread();
        }
    }
}
