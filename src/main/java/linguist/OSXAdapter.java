package linguist;

public class OSXAdapter {
    public static void setAboutHandler(linguist.MainView a0, java.lang.reflect.Method a1) {}
    public static void setPreferencesHandler(linguist.MainView a0, java.lang.reflect.Method a1) {}
    public static void setQuitHandler(linguist.MainView a0, java.lang.reflect.Method a1) {}
}
