package linguist;

/**
 * The decoder for the encoded keys in the code is not part of this build: decodeKey yields no key
 * (""), so the callers go on as they do without one.
 */
public class EncryptUtils {
    public static String decodeKey(String encoded, String passphrase) { return ""; }
}
