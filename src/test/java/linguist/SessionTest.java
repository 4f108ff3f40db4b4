package linguist;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SessionTest {

    static MainView mv;

    @BeforeAll
    static void window() throws Exception {
        AppPreferences.setPaths(new File("resources").getAbsolutePath() + "/");
        AppPreferences.setAppPreferences();
        KeyPreferences.setKeyPreferences();
        SwingUtilities.invokeAndWait(() -> {
            mv = new MainView();
            ResourceLoader rl = new ResourceLoader();
            rl.setTopUI(mv);
            mv.setResourceLoader(rl);
            mv.startSession();
        });
    }

    @Test
    void newSession() throws Exception {
        File dir = Files.createTempDirectory("lc").toFile();
        AppPreferences.projectDirectory = dir.getPath();
        SwingUtilities.invokeAndWait(() -> mv.getProjectView().newProject());
        assertTrue(new File(dir, "Session.xlf").exists());
    }
}
