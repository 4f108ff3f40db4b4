/*
 * A resource description (.res file) read back: UTF-8 key=value lines as NewResource writes them,
 * each split at its first '=', lines without '=' skipped. Name, Path and Class path have their own
 * getters; any other key (Type, Entry word separator, Read only, Priority ...) comes from get.
 */
package linguist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceInfo {

    private final String infoPath;
    private final Map<String, String> entries = new LinkedHashMap<>();

    public ResourceInfo(String infoPath) throws IOException {
        this.infoPath = infoPath;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(infoPath)), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                int i = line.indexOf('=');
                if (i != -1) {
                    entries.put(line.substring(0, i), line.substring(i + 1));
                }
            }
        }
    }

    /**
     * The value of the key, or null when the description has none.
     */
    public String get(String key) {
        return entries.get(key);
    }

    public String getInfoPath() {
        return infoPath;
    }

    public String getName() {
        return get("Name");
    }

    public String getResourcePath() {
        return get("Path");
    }

    public String getClassPath() {
        return get("Class path");
    }
}
