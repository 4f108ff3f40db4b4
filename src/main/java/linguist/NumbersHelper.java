package linguist;

public class NumbersHelper {
    public static String formatLocaleNumber(String a0) { return null; }
}
