package linguist;

public class Placeables {
    public static String getConvertedPlaceable(String a0) { return null; }
    public static java.util.regex.Pattern getPlaceablePattern(String a0) { return null; }
    public static String getPlaceablesPath() { return null; }
    public static java.util.Set getPlaceablesSetHidden() { return null; }
    public static void loadPlaceables() {}
    public static String maskSource(String a0) { return null; }
    public static void putPlaceablePattern(String a0, java.util.regex.Pattern a1) {}
    public static String unmaskTarget(String a0) { return null; }
}
