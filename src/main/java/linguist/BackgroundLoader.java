/*
 * Reloads a watermark's background texture from a URL and repaints it, then sleeps 7200 × 1000 ms,
 * which is two hours, and repeats forever on its thread.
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
                // Any exception, including an interrupt during the sleep, is printed and the loop
                // starts over at once.
                Thread.currentThread().sleep(7200 * 1000);
            }
            catch(Exception ex) {
                System.out.println("exception: " + ex);
                ex.printStackTrace();
            } 
        }
    }

    public static void p(String message) {
        System.out.println(message);
    }
}
