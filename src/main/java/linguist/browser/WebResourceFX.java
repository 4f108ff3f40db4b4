package linguist.browser;

public class WebResourceFX extends linguist.DefaultResource {
    public WebResourceFX(String a0, String a1, boolean a2) {}
    public void appendHTML(String a0) {}
    public void applyStyle(String a0) {}
    public void findAndFrame(String a0, boolean a1) {}
    public void findInPage(String a0, boolean a1) {}
    public int getRealTimePreview() { return 0; }
    public String getResourceAddress() { return null; }
    public String getSelection() { return null; }
    public boolean isMTWebResurces() { return false; }
    public boolean isQAWebResurces() { return false; }
    public void loadHTML(String a0) {}
    public void loadPage(String a0) {}
    public void transferToTargetSegment() {}
}
