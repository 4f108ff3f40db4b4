package linguist;

public class DefaultResource extends linguist.Resource {
    public DefaultResource() {}
    public void closeResource() {}
    public String getInfoPath() { return null; }
    public String getLocation() { return null; }
    public void help() {}
    public void minusResource() {}
    public void newResource() {}
    public void nextResource() {}
    public void openResource() {}
    public void plusResource() {}
    public void previousResource() {}
    public void printResource() {}
    public void saveAsResource() {}
    public void saveResource() {}
    public void search(String a0, String a1) {}
    public void setMainView(linguist.MainView a0) {}
    public void stopSearch() {}
}
