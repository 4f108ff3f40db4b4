package linguist.browser;

public class PersistentCookieStore {
    public PersistentCookieStore() {}
    public void removeAll() {}
}
