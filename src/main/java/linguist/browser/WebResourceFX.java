/*
 * A web page as a resource: a WebPane (JavaFX WebView in a Swing panel) shown in its own tab, or in
 * a floating frame when inFrame is set. Pages, HTML text and appended HTML go to the page through
 * the Browser; search, copy-back, find, zoom and back/forward use what Browser and WebPane offer.
 * The AI's "Focus" tab is one of these, built with no address.
 */
package linguist.browser;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import javax.swing.SwingUtilities;

import linguist.DefaultResource;
import linguist.MainView;
import linguist.javafx.FX;

public class WebResourceFX extends DefaultResource {

    private final String address;
    private final String name;
    private final boolean inFrame;
    private final WebPane webPane;
    private MainView topui;
    /**
     * 0 would turn the real-time preview of the segment on (ResourceView.realTimeHTMLSourcePreview);
     * a page has it off.
     */
    private final int realTimePreview = -1;

    /**
     * Builds the web view (the JavaFX toolkit is started first when nothing has started it yet)
     * and starts loading url when one is given. The tab or frame appears in setMainView.
     */
    public WebResourceFX(String url, String name, boolean inFrame) {
        this.address = url;
        this.name = name;
        this.inFrame = inFrame;
        FX.initJavaFX();
        webPane = new WebPane();
        // TabView.getCurrentResource finds the resource of a tab through this property.
        webPane.putClientProperty("resource", this);
        if (url != null) {
            webPane.load(url);
        }
    }

    /**
     * Adds the page as a tab named after the resource, or floats it in its own frame. It may be
     * called from a worker thread; the tab is added on the Swing thread before this returns.
     */
    @Override
    public void setMainView(MainView mainui) {
        this.topui = mainui;
        Runnable r = new Runnable() {
            public void run() {
                if (inFrame) {
                    topui.floatComponent(webPane, name, null);
                } else {
                    topui.getTabView().addTab(WebResourceFX.this, name, webPane);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException | InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }
    }

    public WebPane getWebPane() {
        return webPane;
    }

    public void loadPage(String url) {
        webPane.load(url);
    }

    public void loadHTML(String html) {
        webPane.getBrowser().loadHTML(html);
    }

    /**
     * Appends to the body of the page. While a page is still loading (loadHTML just before), the
     * HTML waits for the load to end, so it lands in the new page instead of the old one.
     */
    public void appendHTML(final String html) {
        final Browser browser = webPane.getBrowser();
        Platform.runLater(new Runnable() {
            public void run() {
                final Worker<Void> worker = browser.getEngine().getLoadWorker();
                if (!worker.isRunning()) {
                    browser.executeAppendScript(html);
                    return;
                }
                worker.stateProperty().addListener(new ChangeListener<Worker.State>() {
                    public void changed(ObservableValue<? extends Worker.State> ov, Worker.State old, Worker.State state) {
                        if (state == Worker.State.SUCCEEDED || state == Worker.State.FAILED || state == Worker.State.CANCELLED) {
                            worker.stateProperty().removeListener(this);
                            browser.executeAppendScript(html);
                        }
                    }
                });
            }
        });
    }

    public void applyStyle(String css) {
        webPane.getBrowser().executeStyleScript(css);
    }

    /**
     * The selected text of the page (the selection is cleared). Must not be called on the JavaFX
     * thread.
     */
    public String getSelection() {
        return webPane.getBrowser().getSelection();
    }

    public void findAndFrame(String text, boolean back) {
        webPane.findAndFrame(text, back);
    }

    public void findInPage(String text, boolean back) {
        webPane.findInPage(text, back);
    }

    public int getRealTimePreview() {
        return realTimePreview;
    }

    public String getResourceAddress() {
        return address;
    }

    /**
     * Machine translation pages are those JScriptEditorsBinder can copy a translation back from.
     */
    public boolean isMTWebResurces() {
        String host = getHost();
        return host != null && (host.startsWith("www.deepl.com") || host.equals("translate.google.com")
                || host.equals("www.bing.com") || host.equals("fanyi.youdao.com")
                || host.equals("translate.systran.net") || host.equals("www.modernmt.com"));
    }

    /**
     * The checking page (LanguageTool) JScriptEditorsBinder can copy a corrected text back from.
     */
    public boolean isQAWebResurces() {
        String host = getHost();
        return host != null && host.equals("languagetool.org");
    }

    private String getHost() {
        String location = webPane.getBrowser().getLocation();
        if (location == null || location.length() == 0) {
            location = address;
        }
        try {
            return location == null ? null : URI.create(location).getHost();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public void transferToTargetSegment() {
        webPane.getBrowser().executeTransferScript();
    }

    @Override
    public String getLocation() {
        return webPane.getBrowser().getLocation();
    }

    /**
     * Fills the page's search field with the text, for the pages JScriptSearchExecutor knows.
     */
    @Override
    public void search(String text, String replace) {
        webPane.getBrowser().executeSearchStript(text);
    }

    @Override
    public void stopSearch() {
        webPane.getBrowser().stopPage();
    }

    @Override
    public void openResource() {
        webPane.getBrowser().reloadPage();
    }

    @Override
    public void nextResource() {
        webPane.goForward();
    }

    @Override
    public void previousResource() {
        webPane.goBack();
    }

    @Override
    public void plusResource() {
        webPane.zoomUp();
    }

    @Override
    public void minusResource() {
        webPane.zoomDown();
    }

    /**
     * Removes the tab (or closes the frame) and lets the web view go.
     */
    @Override
    public void closeResource() {
        if (topui != null) {
            if (!topui.closeFloatingFrame(name)) {
                topui.getTabView().removeTab(name);
            }
        }
        webPane.disposeComponent();
    }
}
