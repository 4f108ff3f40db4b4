/*
 * Runs work on the JavaFX application thread and blocks the calling thread until it has finished.
 * doTask also returns the task's result, which is null when the task throws, since failures are
 * only printed.
 */
package linguist.browser;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

public class Helpers {

	public static <T> T doTask(Callable<T> task) {
		CountDownLatch barrier = new CountDownLatch(1);

		final AtomicReference<T> resultRef = new AtomicReference<>();

		Runnable r = new Runnable() {
			public void run() {
				try {
					resultRef.set(task.call());
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					barrier.countDown();
				}
			}
		};

		// Running inline when already on the FX thread is required, because queueing and then
		// waiting there would block the only thread able to run r.
		if (Platform.isFxApplicationThread()) {
			r.run();
		} else {
			Platform.runLater(r);
		}

		// An interrupt does not end the wait: it is printed and the loop awaits again until r has
		// counted down.
		while (barrier.getCount() > 0) {
			try {
				barrier.await();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		return resultRef.get();
	}

	public static void doAction(Runnable action) {
		CountDownLatch barrier = new CountDownLatch(1);

		Runnable r = new Runnable() {
			public void run() {
				try {
					action.run();

				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					barrier.countDown();
				}
			}
		};

		if (Platform.isFxApplicationThread()) {
			r.run();
		} else {
			Platform.runLater(r);
		}

		while (barrier.getCount() > 0) {
			try {
				barrier.await();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

	}
}
