package linguist;

public class LanguageCodes {
    public static String getCode(String a0) { return null; }
    public static String getName(String a0) { return null; }
    public static String[] getNames() { return null; }
}
