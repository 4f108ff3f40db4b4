package linguist.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

class WebResourceFXTest {

    /** The Focus page as AIResource builds it: an empty page, then chat HTML appended to it. */
    @Test
    void focusPageShowsAppendedChat() throws Exception {
        WebResourceFX focus = new WebResourceFX(null, "Focus", false);
        focus.loadHTML("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>\n</body></html>");
        focus.appendHTML("<div id=\"user\"><b>How are you?</b></div>");
        focus.appendHTML("<div id=\"chat\"><p>Fine, it's sunny.</p></div>");
        Browser browser = focus.getWebPane().getBrowser();
        String body = "";
        for (int i = 0; i < 100 && !body.contains("sunny"); i++) {
            Thread.sleep(100);
            body = Helpers.doTask(new Callable<String>() {
                public String call() {
                    return (String) browser.getEngine().executeScript("document.body.innerText");
                }
            });
        }
        assertTrue(body.contains("How are you?") && body.contains("Fine, it's sunny."), body);
    }

    /** A page that cannot be loaded (nothing listens on the port) brings the load error dialog. */
    @Test
    void failedLoadShowsErrorDialog() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        WebResourceFX page = new WebResourceFX(null, "Web", false);
        page.loadPage("http://127.0.0.1:" + port + "/");
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Loading error...".equals(((JDialog) w).getTitle())) {
                    dialog = (JDialog) w;
                }
            }
        }
        assertTrue(dialog != null);
        dialog.dispose();
    }

    /** Zoom + and - on a web tab change the font scale of its page by a tenth. */
    @Test
    void zoomChangesFontScale() throws Exception {
        WebResourceFX page = new WebResourceFX(null, "Web", false);
        Browser browser = page.getWebPane().getBrowser();
        Callable<Double> scale = () -> browser.getWebView().getFontScale();
        double before = Helpers.doTask(scale);
        page.plusResource();
        page.plusResource();
        page.minusResource();
        assertEquals(before + 0.1, Helpers.doTask(scale), 1e-9);
    }

    /** A secure login cookie set over https is written out and read back by a new store. */
    @Test
    void secureCookieIsKeptOverARestart() {
        PersistentCookieStore store = new PersistentCookieStore();
        HttpCookie cookie = new HttpCookie("session", "s1");
        cookie.setSecure(true);
        store.add(URI.create("https://example.org/login"), cookie);
        List<HttpCookie> kept = new PersistentCookieStore().get(URI.create("https://example.org/"));
        store.removeAll();
        assertTrue(kept.contains(cookie), kept.toString());
    }
}
