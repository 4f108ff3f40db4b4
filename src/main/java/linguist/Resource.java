/*
 * Abstract contract shared by resource panels: attach to the main view, search and stop a search,
 * the file actions, paging and zooming, help, and reporting the info path and location.
 */
package linguist;

public abstract class Resource {
    public abstract void setMainView(MainView mainui);
    /**
     * The direction value's meaning is left to each subclass.
     */
    public abstract void search(String text, String direction);
    public abstract void stopSearch();
    public abstract void newResource();
    public abstract void openResource();
    public abstract void saveResource();
    public abstract void saveAsResource();
    public abstract void closeResource();
    public abstract void printResource();
    public abstract void nextResource();
    public abstract void previousResource();
    public abstract void plusResource();
    public abstract void minusResource();
    public abstract void help();
    public abstract String getInfoPath();
    public abstract String getLocation();

}
