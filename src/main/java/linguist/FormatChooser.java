package linguist;

public class FormatChooser {
    public static String getDataType(String a0) { return null; }
    public static String getDataTypeForExtension(String a0) { return null; }
}
