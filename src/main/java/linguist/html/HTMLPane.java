/*
 * Embeds a JavaFX HTMLEditor inside a Swing panel through a JFXPanel and lets Swing code read and
 * write its HTML. The constructor queues the editor's creation on the JavaFX application thread,
 * so htmlEditor stays null until that task has run; setText, getText and getHTMLEditor all depend
 * on it. A key dispatcher added to the global focus manager rewrites Enter keystrokes typed into
 * the panel.
 */
package linguist.html;

import java.awt.BorderLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.HTMLEditor;

import javax.swing.JPanel;

public class HTMLPane extends JPanel{

    private HTMLEditor htmlEditor;
    private final JFXPanel jfxPanel = new JFXPanel();


    public HTMLPane(){
        super(new BorderLayout());
        String jfxversion = (String)System.getProperties().get("javafx.runtime.version");
        if(jfxversion != null){
            // Only the first three characters of the runtime version are parsed, after dropping
            // the first dot. For example, "17.0.2" becomes 17 and skips the call, while "22.0.1"
            // becomes 22, so the JavaFX platform is kept running after its last window closes.
            String jfxver = jfxversion.substring(0,3);
            jfxver = jfxver.replaceFirst("\\.", "");
            int ifxversion = Integer.parseInt(jfxver);
            if(ifxversion >= 22){
                Platform.setImplicitExit(false);
            }
        }
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                htmlEditor = new HTMLEditor();
                htmlEditor.setPrefSize(500, 245);
                BorderPane pane = new BorderPane();
                Scene scene = new Scene(pane);
                pane.setCenter(htmlEditor);
                jfxPanel.setScene(scene);
            }
        });
        //capture Enter key events when JFXPanel has focus
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.addKeyEventDispatcher(new KeyEventDispatcher() {

            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Enter arrives as a KEY_TYPED event whose char is '\n'. Changing it to '\r' hands
                // the embedded editor a carriage return, and returning false lets normal dispatch
                // continue.
                if(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == jfxPanel
                    && e.getID() == KeyEvent.KEY_TYPED
                    && e.getKeyChar() == KeyEvent.VK_ENTER){
                    e.setKeyChar('\r');
                }
                return false;
            }
        });

        add("Center", jfxPanel);
    }

    public void setText(String text){
        htmlEditor.setHtmlText(text);
    }

    public String getText(){
        return htmlEditor.getHtmlText();
    }

    public HTMLEditor getHTMLEditor(){
        return htmlEditor;
    }
    public void disposeComponent() {
        jfxPanel.setScene(null);
    }
}
