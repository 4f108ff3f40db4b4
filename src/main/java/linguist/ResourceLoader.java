package linguist;

public class ResourceLoader {
    public ResourceLoader() {}
    public void addProject(String a0) {}
    public void createLastSessionResourcesList() {}
    public java.util.List getDocumentLoaderList() { return null; }
    public java.util.List getResourceLoaderList() { return null; }
    public void loadServices() {}
    public void loadTranslationResources(linguist.Project a0, boolean a1) {}
    public void prepareImageResource(String a0) {}
    public void prepareResources(String a0) {}
    public void saveProjectTemplate(String a0, boolean a1) {}
    public void setLastGlossariesString() {}
    public void setLastMemoriesString() {}
    public void setLastProjectTemplatesString() {}
    public void setLastProjectsString() {}
    public void setLastResourcesString() {}
    public void setLastSessionResourcesString() {}
    public void setTopUI(linguist.MainView a0) {}
}
