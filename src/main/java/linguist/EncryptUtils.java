package linguist;

public class EncryptUtils {
    public static String decodeKey(String a0, String a1) { return null; }
}
