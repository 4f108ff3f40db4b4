/*
 * A cookie store kept on disk, so that web logins survive a restart: the cookies of the JDK's
 * in-memory store, written to a file in the user's home folder after every change and read back
 * when a store is made. It is used through CookieHandler.setDefault(new CookieManager(store, ...)).
 */
package linguist.browser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

public class PersistentCookieStore implements CookieStore {

    private static final File FILE = new File(System.getProperty("user.home"), ".linguist-cookies");
    private final CookieStore store = new CookieManager().getCookieStore();

    /**
     * Lines of uri, name, value, domain, path, max age, secure (tab separated).
     */
    public PersistentCookieStore() {
        if (FILE.exists()) {
            try (BufferedReader in = new BufferedReader(new FileReader(FILE))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = line.split("\t", -1);
                    if (f.length == 7) {
                        HttpCookie c = new HttpCookie(f[1], f[2]);
                        c.setDomain(f[3].isEmpty() ? null : f[3]);
                        c.setPath(f[4].isEmpty() ? null : f[4]);
                        c.setMaxAge(Long.parseLong(f[5]));
                        c.setSecure(Boolean.parseBoolean(f[6]));
                        store.add(f[0].isEmpty() ? null : URI.create(f[0]), c);
                    }
                }
            } catch (IOException | IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    private synchronized void save() {
        try (BufferedWriter out = new BufferedWriter(new FileWriter(FILE))) {
            for (URI uri : store.getURIs()) {
                // The store's URIs are http ones; asked as https, get gives the secure cookies too.
                for (HttpCookie c : store.get(URI.create("https:" + uri.getRawSchemeSpecificPart()))) {
                    if (!c.hasExpired()) {
                        out.write(uri + "\t" + c.getName() + "\t" + c.getValue() + "\t"
                                + (c.getDomain() == null ? "" : c.getDomain()) + "\t"
                                + (c.getPath() == null ? "" : c.getPath()) + "\t"
                                + c.getMaxAge() + "\t" + c.getSecure());
                        out.newLine();
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        save();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        boolean b = store.remove(uri, cookie);
        save();
        return b;
    }

    /**
     * Forgets every cookie, on disk too.
     */
    @Override
    public boolean removeAll() {
        boolean b = store.removeAll();
        FILE.delete();
        return b;
    }
}
