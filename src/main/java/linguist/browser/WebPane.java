/*
 * Swing panel that embeds a Browser's JavaFX web view so the view can sit in a Swing layout.
 * Construction wires error, status and title callbacks, then builds the JavaFX scene later on the
 * JavaFX thread. Zoom, focus and disposal are likewise queued with Platform.runLater, while
 * loading, finding and back or forward moves are passed on to the Browser and its History.
 */
package linguist.browser;

import java.awt.BorderLayout;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import linguist.AppPreferences;

@SuppressWarnings("serial")
public class WebPane extends JPanel {
    private final Browser browser;
    
    //use directly a jfxpanel
    private final JFXPanel jfxPanel;
    
    private History history;

    public WebPane()
    {
        this(new Browser());
    }
    
    public WebPane(final String url)
    {
        this(new Browser(url));
    }
    
    /**
     * The JFXPanel is created before Platform.runLater is used, because constructing a JFXPanel
     * starts the JavaFX runtime. The scene itself is only built inside the queued task.
     */
    public WebPane(final Browser browser) {
        super(new BorderLayout());

        //initialize variables
        jfxPanel=new JFXPanel();
        this.browser = browser;
        // history is taken once here, so goBack and goForward always act on this browser's
        // History.
        history=browser.getHistory();

        // initializing custom handlers for browser
        initBrowserHandlers();

        // creating javafx scene
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                // creating scene from jfx layout
                BorderPane pane=new BorderPane();
                final Scene scene=new Scene(pane);
                pane.setCenter(getBrowser().getWebView());
                jfxPanel.setScene(scene);
                
                // sets font scale preferred by user
                if (AppPreferences.fontScaleWebsites != 1.0) {
                	browser.getWebView().setFontScale(AppPreferences.fontScaleWebsites); 
                }
            }
        });
        // The panel is added at once and shows content only after the queued task sets its scene.
        add("Center", jfxPanel);
    }

    public void load(final String url)
    {
        getBrowser().load(url);
    }

    public void findAndFrame(String searchString, boolean back) {
    	getBrowser().findAndFrame(searchString, back);
    }
    
    public void findInPage(String searchString, boolean back) {
    	getBrowser().findInPage(searchString, back);
    }	
    public Browser getBrowser()
    {
        return browser;
    }

    public JFXPanel getJFXPanel()
    {
        return jfxPanel;
    }
    
    public void disposeComponent()
    {
        // Runs on the JavaFX thread: the browser's handlers are removed and the scene is detached
        // from the panel.
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
            	getBrowser().removeAllHandlers();
            	jfxPanel.setScene(null);
            }
        });
    }

    void goBack() {
        history.set(-1);
    }

    void goForward() {
        history.set(1);
    }
    
    //zoom by changing the font scale of the web view
    void zoomUp() {
    	Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Each call adds 0.1 to the current font scale, so 1.0 becomes 1.1; zoomDown
                // subtracts the same step.
                double d=browser.getWebView().getFontScale();
                browser.getWebView().setFontScale(d+0.1);
            }
        });
    }
    
    public void takeFocus() {
    	Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                browser.getWebView().requestFocus();
            }
        });
    }
    
    void zoomDown() {
    	Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                double d=browser.getWebView().getFontScale();
                browser.getWebView().setFontScale(d-0.1);
            }
        });
    }
    
    private void initBrowserHandlers()
    {
        getBrowser().setErrorHandler(new Callback.EDT<Throwable>()
        {
            @Override
            protected void callImpl(final Throwable value)
            {
                // The dialog shows the current location with the throwable's message, or
                // Unexpected error. when no throwable is passed; callImplHTML shows the same
                // dialog.
                JOptionPane.showMessageDialog(WebPane.this, value != null ? getBrowser().getLocation() + "\n"
                        + value.getMessage() : getBrowser().getLocation() + "\nUnexpected error.", "Loading error...",
                        JOptionPane.ERROR_MESSAGE);
            }

            @Override
            protected void callImplHTML(final Throwable value)
            {
                JOptionPane.showMessageDialog(WebPane.this, value != null ? getBrowser().getLocation() + "\n"
                        + value.getMessage() : getBrowser().getLocation() + "\nUnexpected error.", "Loading error...",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
        
        
        getBrowser().setStatusHandler(new Callback.EDT<String>()
        {
            // Empty bodies: status text and title changes are received and ignored.
            @Override
            protected void callImpl(final String value) {
            }

            @Override
            protected void callImplHTML(final String value) {
            }
        });
        
        getBrowser().addTitleChangeListener(new Callback.EDT<String>()
        {
            @Override
            protected void callImpl(String value) {
            }

            @Override
            protected void callImplHTML(String value) {
            }
        });        
    }

}
