package linguist;

public class Segmentation {
    public Segmentation(linguist.MainView a0, String a1) {}
    public String getLanguageCode() { return null; }
    public String getName() { return null; }
    public boolean load(String a0) { return false; }
    public boolean segmenationChanged() { return false; }
    public void setFilterSegmenation(Object a0) {}
    public void setLanguagePattern(String a0) {}
}
