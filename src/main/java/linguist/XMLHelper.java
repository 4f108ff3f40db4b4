package linguist;

public class XMLHelper {
    public static String adaptCase(String a0, String a1) { return null; }
    public static int countCharacters(String a0) { return 0; }
    public static int countTags(String a0) { return 0; }
    public static int getSplitPostion(String a0) { return 0; }
    public static boolean hasStringContent(String a0) { return false; }
    public static String hexToUnicode(String a0) { return null; }
    public static void markTags(javax.swing.text.StyledDocument a0, java.awt.Font a1) {}
    public static boolean parseSegment(linguist.XMLElement a0, java.util.LinkedHashMap a1, java.util.LinkedHashMap a2, String a3, boolean a4) { return false; }
    public static String parseTags(String a0) { return null; }
    public static String replacePipesWithTags(String a0, String a1) { return null; }
    public static String resolveXMLEntities(String a0) { return null; }
    public static int setSplitPostion(String a0, int a1) { return 0; }
    public static String tansferMissingTags(String a0, String a1) { return null; }
}
