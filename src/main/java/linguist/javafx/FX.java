/*
 * Starts the JavaFX runtime from Swing code by creating a JFXPanel the first time initJavaFX is
 * called. It then turns off implicit exit on the JavaFX thread so the runtime outlives its last
 * window, and canImplicitExitSet turns true only after that queued task has run.
 */
package linguist.javafx;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

public class FX {

    private static JFXPanel FXPanel = null;
    public static boolean canImplicitExitSet = false;

    public static void initJavaFX(){
        if(FXPanel == null){
            FXPanel = new JFXPanel();
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    Platform.setImplicitExit(false);
                    canImplicitExitSet = true;
                }
            });
        }
    }


    /**
     * Returns -1 when the property is absent or at most two characters long. Otherwise it parses
     * the first three characters with the first dot removed; for example, "21.0.1" gives 21.
     */
    private static int checkJavaFXVersion(){
        String jfxversion = (String) System.getProperties().get("javafx.runtime.version");
        if (jfxversion != null && jfxversion.length() > 2) {
            String jfxver = jfxversion.substring(0, 3);
            jfxver = jfxver.replaceFirst("\\.", "");
            int ifxversion = Integer.parseInt(jfxver);
            return ifxversion;
        }
        return -1;
    }
}
