/*
 * Reloads a watermark's background texture from a URL and repaints it, then sleeps 7200 × 1000 ms,
 * which is two hours, and repeats until its thread is interrupted.
 */
package linguist;

import java.net.URL;

public class BackgroundLoader implements Runnable {
    private URL url;
    private ScrollPaneWatermark watermark;

    public BackgroundLoader(ScrollPaneWatermark watermark, URL url) {
        this.watermark = watermark;
        this.url = url;
    }

    @Override
    public void run() {
        while(true) {
            try {
                watermark.setBackgroundTexture(url);
                watermark.repaint();
                // Any exception while loading is printed; the loop still sleeps before the next try,
                // and an interrupt during the sleep ends the thread.
            }
            catch(Exception ex) {
                System.out.println("exception: " + ex);
                ex.printStackTrace();
            } 
            try {
                Thread.currentThread().sleep(7200 * 1000);
            }
            catch(InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static void p(String message) {
        System.out.println(message);
    }
}
