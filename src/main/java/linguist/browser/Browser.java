/*
 * Wraps a JavaFX WebView and WebEngine for use from Swing code, whose calls are moved onto the FX
 * application thread either by blocking in Helpers or by queueing through the inherited
 * Callback.FX routing. Engine events drive a History of visited pages. A location change opens a
 * pending Entry, title changes name it, and the arrival of the new document commits it. Mouse
 * handlers pick up text selected by dragging or double-clicking and pass it to the main view on
 * the Swing event thread. Script helpers search, append to, restyle or highlight the loaded page.
 */
package linguist.browser;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import linguist.AppPreferences;
import linguist.MainClass;
import linguist.MainView;
import linguist.ui.HTMLFormat;
import linguist.web.Proz;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * String values passed to the inherited call and callHTML end up in callImpl and callImplHTML
 * below, which always run on the FX application thread.
 */
public class Browser extends Callback.FX<String> {

    private final WebView view;
    private WebEngine engine;
    private History history;
    /**
     * Page currently loading: created by the location listener, titled by the title listener, then
     * committed to history and cleared by the document listener.
     */
    private Entry entry;

    /**
     * Listeners added through the add*ChangeListener methods, kept so removeAllHandlers can detach
     * exactly those; the history listeners registered in initHistory are not in these lists.
     */
    private List<ChangeListener<String>> titleChangeListeners = new ArrayList<>();
    private List<ChangeListener<String>> locationChangeListeners = new ArrayList<>();
    private List<ChangeListener<Number>> progressChangeListeners = new ArrayList<>();
    private List<ChangeListener<Boolean>> runningChangeListeners = new ArrayList<>();
    private List<ChangeListener<Document>> documentChangeListeners = new ArrayList<>();

    /**
     * Last listener installed by setErrorHandler, kept so that a later null handler can detach it.
     */
    private ChangeListener<Throwable> errorListener = null;

    /**
     * Shared by all instances; in this class only clearPersistentCookieStore uses it.
     */
    private static PersistentCookieStore cookieStore;
    boolean persistentCookieStore = true;
    /**
     * Last location reported by the location listener; the focus, search and transfer script
     * methods do nothing while it is null.
     */
    private URI currentURI;
    /**
     * Set by the drag handler and read and reset by the release handler; both handlers run on the
     * FX thread, so no locking is needed.
     */
    private boolean dragStarted = false;
    /**
     * When true, the location listener turns JavaScript off at the next location that has a host.
     */
    private boolean blockJavaScript = false;

    /**
     * Helpers.doTask builds the WebView on the FX application thread and blocks until it exists,
     * so engine and history are set when initHistory runs right after.
     */
    public Browser() {
        view = Helpers.doTask(new Callable<WebView>() {

            @Override
            public WebView call() throws Exception {
                final WebView webView = new WebView();
                webView.setOnMouseDragged(new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(final MouseEvent mouse) {
                        // A drag counts as a selection gesture only if it runs while nothing is
                        // selected; once text is selected, later drag events leave the flag as it
                        // is.
                        String selection = (String) webView.getEngine().executeScript("window.getSelection().toString()");
                        if (selection == null || selection.length() == 0) {
                            dragStarted = true;
                        }
                    }

                });
                webView.setOnMouseReleased(new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(final MouseEvent mouse) {
                        // Holding the shortcut key cancels the gesture: the flag is reset and no
                        // text is forwarded.
                        boolean ctrl = mouse.isShortcutDown();
                        if (!ctrl) {
                            String sel = null;
                            final int clickCount = mouse.getClickCount();
                            // Text is read either after a primary-button drag that moved the
                            // pointer, or on a double click, which in the page selects a word.
                            if (!mouse.isStillSincePress() && dragStarted && mouse.getButton() == MouseButton.PRIMARY) {
                                dragStarted = false;
                                sel = (String) webView.getEngine().executeScript("window.getSelection().toString()");
                            } else if (clickCount == 2) {
                                sel = (String) webView.getEngine().executeScript("window.getSelection().toString()");

                            }
                            if (sel != null && sel.length() > 0) {
                                final String selection = sel;
                                // The selection is handed to the Swing event thread, where the
                                // main view and its resource view are used.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (selection != null) {
                                            MainView topui = MainClass.getMainView();

                                            // With multipleSelection off, a selection may start an
                                            // automatic AI prompt and may be spoken, each only
                                            // when its preference equals 2; with it on, the
                                            // selection is only collected.
                                            if (AppPreferences.multipleSelection == false) {
                                                if (AppPreferences.chatGPTAction == 2) {
                                                    topui.getResourceView().getAIResource().automaticPrompt(selection, 1);
                                                }

                                                if (AppPreferences.speakTTS == 2) {
                                                    topui.getResourceView().speak(selection);
                                                }
                                            } else {
                                                topui.getResourceView().getAIResource().addMultipleSelection(selection);

                                            }
                                        }

                                    }
                                });
                            }

                        } else {
                            dragStarted = false;
                        }
                    }

                });
                // Assigned inside the task because the engine exists only once the WebView has
                // been built on the FX thread.
                engine = webView.getEngine();
                history = new History(engine);

                return webView;
            }
        });
        initHistory();
    }

    /**
     * Builds the full browser and then starts loading url, which load may complete with an http
     * scheme.
     */
    public Browser(String url) {
        this();
        load(url);

    }

    /**
     * Creates only the WebView and engine: no mouse handlers, no History and no history listeners,
     * so getHistory returns null and currentURI stays null for such an instance.
     */
    public Browser(boolean val) {
        view = Helpers.doTask(new Callable<WebView>() {

            @Override
            public WebView call() throws Exception {
                WebView v = new WebView();

                engine = v.getEngine();

                return v;
            }
        });

    }

    /**
     * @return The view to add to your scene
     */
    public WebView getWebView() {

        return view;
    }

    // Loading a new page.  This can be executed on any thread, awesome!
    public void loadHTML(String url) {

        // Despite the parameter name, the value is page markup; null or blank input is ignored,
        // anything else reaches engine.loadContent on the FX thread.
        if (url != null) {
            url = url.trim();

            if (url.isEmpty()) {
                return;
            }

            super.callHTML(url);
        }

    }

    public void load(String url) {
        if (url != null) {
            url = url.trim();

            if (url.isEmpty()) {
                return;
            }

            URL u = toURL(url);

            if (u == null) {
                // Try by appending http.
                u = toURL("http://" + url);
            }

            if (u != null) {
                // call runs callImpl at once on the FX thread or queues it there otherwise, so
                // from other threads this returns before loading starts.
                super.call(u.toExternalForm());
            }
        }

    }

    /**
     * Returns null instead of throwing when the text is not a well-formed URL.
     */
    private static URL toURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
        }
        return null;
    }

    /**
     * Reads the selection on the FX thread and then clears it, so a second read right after gives
     * an empty string; the future fails only when reading the selection throws.
     */
    private CompletableFuture<String> getSelectedText(WebEngine engine) {
        CompletableFuture<String> future = new CompletableFuture<>();

        Platform.runLater(() -> {
            try {
                String selectedText = (String) engine.executeScript("window.getSelection().toString()");
                future.complete(selectedText);
                engine.executeScript("window.getSelection().removeAllRanges()");
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });

        return future;
    }

    /**
     * Blocks until the FX thread has run the read, so it must be called from another thread,
     * because on the FX thread the queued read could not run while get waits. Interruption or a
     * script failure is logged and gives null.
     */
    public String getSelection() {
        String selection = null;

        try {
            selection = getSelectedText(engine).get();
        } catch (InterruptedException ex) {
            Logger.getLogger(Browser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExecutionException ex) {
            Logger.getLogger(Browser.class.getName()).log(Level.SEVERE, null, ex);
        }

        return selection;

    }

    public void executeAppendScript(String html) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Measured before inserting, so the view scrolls to the new content only when the
                // page already overflowed; a page that still fits stays where it is.
                boolean scrollbarVisible = (Boolean) engine.executeScript("document.documentElement.scrollHeight > document.documentElement.clientHeight");

                // toJSStringContent escapes the markup for the single-quoted literal, e.g. it's
                // becomes it\'s and a line break becomes \n, so quotes and newlines in html cannot
                // end the string early.
                engine.executeScript(
                        "document.body.insertAdjacentHTML('beforeend', '"
                        + toJSStringContent(html)
                        + "');"
                );

                if (scrollbarVisible) {

                    engine.executeScript("document.body.lastElementChild.scrollIntoView();");
                }
            }
        });
    }

    public void executeStyleScript(String css) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Rebuilds the page around its current body: the body markup is wrapped in a new
                // document whose head holds HTMLFormat.chatStyles and the KaTeX stylesheet and
                // scripts, and whose auto-render call runs over the body once the scripts load.
                String bodyHtml = (String) engine.executeScript("document.body.innerHTML");

                // Вставка CSS правил

                String html = "<!DOCTYPE html>\n"
                        + "<html lang=\"en\">\n"
                        + "<head>\n"
                        + HTMLFormat.chatStyles.concat("")
                        + // добавляем ваше пользовательское содержимое тега <head>
                        "    <meta charset=\"UTF-8\">\n"
                        + "    <title>Markdown with Math</title>\n"
                        + // подключаем файл CSS KaTeX
                        "    <link rel=\"stylesheet\" href=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.css\">\n"
                        + "    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.js\"></script>\n"
                        + "    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/contrib/auto-render.min.js\"\n"
                        + // выполняем рендеринг всех LaTeX выражений в документе
                        "        onload=\"renderMathInElement(document.body);\"></script>\n"
                        + "</head>\n"
                        + "<body>".concat(bodyHtml)
                        + "</body></html>";
                // This already runs on the FX thread, so callHTML loads the content at once
                // instead of queueing it.
                loadHTML(html);

            }
        });
    }

    public void executeFocusScript() {

        // The helper runs later on the FX thread, and only if some location has been reported.
        if (currentURI != null) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {

                    JScriptSearchExecutor.executeFocusJScript(engine);

                }
            });
        }

    }

    public void executeSearchStript(String word) {

        // currentURI is read when the queued task runs, not when it is queued, so a location
        // change in between is seen by the script.
        if (currentURI != null) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {

                    JScriptSearchExecutor.executeSearchJScript(currentURI, word, engine);

                }
            });
        }

    }

    public void executeTransferScript() {
        if (currentURI != null) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    JScriptEditorsBinder.executeTransferJScript(currentURI, engine);

                }
            });
        }

    }

    /**
     * Takes effect only at the next location change; this class only ever turns JavaScript off,
     * never back on.
     */
    public void blockJavaScript(boolean flag) {
        blockJavaScript = flag;
    }

    public void findAndFrame(final String word, final boolean back) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Escape the word for use inside a single-quoted JavaScript string
                String escaped = toJSStringContent(word);
                String script = "";
                // The two branches differ only in window.find's third argument, the backwards
                // flag; the sixth, true, also searches inside frames.
                if (!back) {
                    script = "window.find('" + escaped + "',false,false,false,false,true,false);";
                } else {
                    script = "window.find('" + escaped + "',false,true,false,false,true,false);";
                }
                engine.executeScript(script);
            }
        });

    }

    public void findInPage(final String word, final boolean back) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Escape the word for use inside a single-quoted JavaScript string
                String escaped = toJSStringContent(word);
                String script = "";
                // Builds the same window.find script as findAndFrame.
                if (!back) {
                    script = "window.find('" + escaped + "',false,false,false,false,true,false);";
                } else {
                    script = "window.find('" + escaped + "',false,true,false,false,true,false);";
                }
                engine.executeScript(script);
            }
        });
    }

    public void stopPage() {

        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                // Runs on the FX thread, and doAction waits until the cancel has been issued.
                engine.getLoadWorker().cancel();
            }
        });

    }

    public void reloadPage() {

        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                engine.reload();
            }
        });

    }

    private void initHistory() {

        // Called once, from the no-argument constructor; these listeners run on the FX thread in
        // the order the engine fires location, title and document changes.
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                engine.locationProperty().addListener(new ChangeListener<String>() {

                    @Override
                    public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                        if (newValue != null) {
                            // Locations with this translator prefix are ignored entirely:
                            // currentURI, the JavaScript setting and the pending entry stay as
                            // they were.
                            if (newValue.startsWith("https://www.deepl.com/translator#")) {
                                return;
                            }
                            URI uri = URI.create(newValue);
                            currentURI = uri;
                            String host = uri.getHost();
                            // JavaScript is switched off for hosts starting with the prefix
                            // checked here or when blocking was requested, and only while it is
                            // still on.
                            if (host != null && (host.startsWith("www.linguee.") || blockJavaScript) && engine.isJavaScriptEnabled()) {
                                engine.setJavaScriptEnabled(false);
                            }

                            // A new pending entry replaces any earlier one that never got its
                            // document.
                            entry = new Entry(newValue);
                        }
                    }
                });

                engine.titleProperty().addListener(new ChangeListener<String>() {

                    @Override
                    public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                        // Before the document arrives the title goes to the pending entry;
                        // afterwards, e.g. when a script changes the title, it renames the current
                        // history entry.
                        if (entry != null) {
                            entry.setTitle(newValue);
                        } else {
                            history.update(newValue);
                        }
                    }
                });

                engine.documentProperty().addListener(new ChangeListener<Document>() {

                    @Override
                    public void changed(ObservableValue<? extends Document> ov, Document oldValue, Document newValue) {
                        if (null != newValue) {
                            if (entry != null) {
                                // An authorisation redirect is handled once: the flag is cleared
                                // here, so later documents at the same location are not handled
                                // again.
                                if (Proz.ProzLinking) {
                                    String location = entry.getLocation();
                                    if (location.startsWith(Proz.redirectURL)) {
                                        System.out.println("link");
                                        Proz.ProzLinking = false;
                                        // Copied into a final local because entry is set to null
                                        // below, before the Swing task runs.
                                        final String authLocation = entry.getLocation();
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {

                                                // Closes the authorisation window whether it was
                                                // opened as a floating frame or as a tab, then shows
                                                // the Proz resource tab and hands it the redirect
                                                // location.
                                                boolean closed = MainClass.getMainView().closeFloatingFrame("ProZ.com - Authorization");
                                                if (closed == false) {
                                                    MainClass.getMainView().getTabView().removeTab("ProZ.com - Authorization");
                                                }
                                                Proz proz = MainClass.getMainView().getResourceView().getProzService();
                                                MainClass.getMainView().getTabView().selectResourceTab(proz);
                                                proz.exchangeAuthorizationForToken(authLocation);

                                            }
                                        });

                                    }
                                }

                                // Committed only after the document exists, so History either adds
                                // the page or, when History.set reloads the current entry's
                                // location, just updates its title.
                                history.update(entry);

                                entry = null;

                            }
                        }

                    }
                });
            }
        });

    }

    // --------------------------------------------------------------------
    public void removeAllHandlers() {

        // Detaches only the listeners recorded by the add methods, plus the status and popup
        // handlers; the history listeners and any error listener stay registered.
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                for (ChangeListener<String> c : locationChangeListeners) {
                    engine.locationProperty().removeListener(c);
                }

                for (ChangeListener<String> c : titleChangeListeners) {
                    engine.titleProperty().removeListener(c);
                }

                for (ChangeListener<Number> c : progressChangeListeners) {
                    engine.getLoadWorker().workDoneProperty().removeListener(c);
                }

                for (ChangeListener<Boolean> c : runningChangeListeners) {
                    engine.getLoadWorker().runningProperty().removeListener(c);
                }

                for (ChangeListener<Document> c : documentChangeListeners) {
                    engine.documentProperty().removeListener(c);
                }

                locationChangeListeners.clear();
                titleChangeListeners.clear();
                progressChangeListeners.clear();
                runningChangeListeners.clear();
                runningChangeListeners.clear();
                documentChangeListeners.clear();

                engine.setOnStatusChanged(null);
                engine.setCreatePopupHandler(null);
            }
        });
    }

    /**
     * Each add method runs on the FX thread and registers a wrapper that passes only the new value
     * to the callback, recording it so removeAllHandlers can detach it later.
     */
    public void addDocumentChangeListener(final Callback<Document> callback) {
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                documentChangeListeners.add(addListener(callback, engine.documentProperty()));
            }
        });

    }

    public void addLocationChangeListener(final Callback<String> location) {

        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                locationChangeListeners.add(addListener(location, engine.locationProperty()));
            }
        });

    }

    public void addTitleChangeListener(final Callback<String> title) {

        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                titleChangeListeners.add(addListener(title, engine.titleProperty()));
            }
        });

    }

    public void addRunningChangeListener(final Callback<Boolean> callback) {

        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                runningChangeListeners.add(addListener(callback, engine.getLoadWorker().runningProperty()));
            }
        });

    }

    public void addProgressChangeListener(final Callback<Number> callback) {

        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                progressChangeListeners.add(
                        addListener(callback,
                                engine.getLoadWorker().workDoneProperty()));
            }
        });

    }

    /**
     * Replaces any earlier status handler; the callback receives each status event's text, such as
     * text a page script assigns to window.status.
     */
    public void setStatusHandler(final Callback<String> callback) {

        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                engine.setOnStatusChanged(new EventHandler<WebEvent<String>>() {

                    @Override
                    public void handle(WebEvent<String> event) {
                        callback.call(event.getData());
                    }
                });
            }
        });

    }

    public void setCreatePopupHandler(final javafx.util.Callback<PopupFeatures, WebEngine> handler) {
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                engine.setCreatePopupHandler(handler);
            }
        });

    }

    /**
     * A null handler detaches the stored listener; otherwise the new listener acts when a load
     * fails, printing the exception and passing it to the handler.
     */
    public void setErrorHandler(final Callback<Throwable> error) {

        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                if (error == null && errorListener != null) {
                    engine.getLoadWorker().exceptionProperty().removeListener(errorListener);
                } else {
                    if (errorListener != null) {
                        engine.getLoadWorker().exceptionProperty().removeListener(errorListener);
                    }
                    engine.getLoadWorker().exceptionProperty().addListener(errorListener = new ChangeListener<Throwable>() {
                        @Override
                        public void changed(ObservableValue<? extends Throwable> observable,
                                Throwable old, Throwable value) {

                            // The engine sets the exception while the worker is still RUNNING and
                            // only then moves it to FAILED, so the new value itself is the signal.
                            if (value != null) {
                                value.printStackTrace();
                                if (error != null) {
                                    error.call(value);
                                }
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * A helper method that adds a new listener and returns the listener.
     *
     * @param <T> the value type
     * @param callback invoked when the value changes
     * @param value wrap listener with this observable value
     * @return the listener that was added
     */
    private static <T> ChangeListener<T> addListener(final Callback<T> callback, final ObservableValue<T> value) {
        // Registers nothing and returns null when callback is null.
        if (callback != null) {
            ChangeListener<T> handler = new ChangeListener<T>() {
                public void changed(ObservableValue<? extends T> value, T oldValue, T newValue) {
                    callback.call(newValue);
                }
            };
            value.addListener(handler);

            return handler;
        }

        return null;
    }

    /**
     * Loads the given URL in the engine; invoked by {@link Callback#call}.
     */
    @Override
    protected void callImpl(String value) {

        engine.load(value);

    }

    @Override
    protected void callImplHTML(String value) {

        // Renders the string as page markup instead of fetching it as a URL.
        engine.loadContent(value);

    }

    // --------------------------------------------------------------------
    public WebEngine getEngine() {
        return engine;
    }

    public String getTitle() {
        return engine.getTitle();
    }

    public String getLocation() {
        return engine.getLocation();
    }

    public History getHistory() {
        return history;
    }

    /**
     * Built fresh from the engine rather than taken from History; with a null or blank location,
     * both fields of the Entry stay null.
     */
    public Entry getEntry() {
        return new Entry(engine.getLocation(), engine.getTitle());
    }

    private void markElement(String token, Element el) {

        if (el.getNodeName().equals("P")) {
            String content = el.getTextContent();
            boolean isContain = false;
            if (content != null && content.indexOf(token) != -1) {
                isContain = true;
            }

            iterate(el, isContain);
            
        } else {
            NodeList nodeList = el.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node childNode = nodeList.item(i);
                if (childNode instanceof Element) {
                    markElement(token, (Element) childNode);
                }
            }
        }
    }

    
    private String paragraphBorder = "border-style:solid; border-width:thin; border-color:#FF6600;";

    private void iterate(Element el, boolean isContain) {
        NamedNodeMap attributesList = el.getAttributes();
        String style = null;

        for (int j = 0; j < attributesList.getLength(); j++) {
            String attributeName = attributesList.item(j).getNodeName();
            if (attributeName.equals("style")) {
                style = attributesList.item(j).getNodeValue();
                break;
            }
        }

        if (style != null) {
            int i = style.indexOf(paragraphBorder);
            if (!isContain) { //если нет слова
                if (i != -1) {
                    style = style.replace(paragraphBorder, "");
                    el.setAttribute("style", style);
                }
            } else { //если есть

                if (i == -1) {
                    style = style.concat(paragraphBorder);
                    el.setAttribute("style", style);
                }
            }
        } else {
            if (isContain) {
                el.setAttribute("style", paragraphBorder);
            }
        }

    }

    //
    // --------------------------------------------
    // Highlight text
    private void highlight(WebEngine engine, String text) {
        engine.executeScript("$('body').removeHighlight().highlight('" + toJSStringContent(text) + "')");
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String toJSStringContent(String value) {
        // Besides quotes, backslash, CR and LF, it escapes U+2028 and U+2029, which end a line in
        // JavaScript source and would otherwise break the literal.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Remove highlight
    private void removeHighlight(WebEngine engine) {
        engine.executeScript("$('body').removeHighlight()");
    }

    /**
     * With no shared store yet, a temporary one is created only to run removeAll and is then
     * dropped, so cookieStore is still null afterwards.
     */
    public static void clearPersistentCookieStore() {
        if (cookieStore == null) {
            cookieStore = new PersistentCookieStore();
            cookieStore.removeAll();
            cookieStore = null;
        } else {
            cookieStore.removeAll();
        }
    }

    // --------------------------------------------

}
