package linguist;

public class ResourceInfo {
    public String getClassPath() { return null; }
    public String getName() { return null; }
    public String getResourcePath() { return null; }
}
