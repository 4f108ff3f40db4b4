package linguist.translatables;

public class MSOfficeDocumentReview {
    public MSOfficeDocumentReview() {}
    public boolean exportForReview(linguist.Project a0, String a1, boolean a2) { return false; }
    public boolean importToProject(linguist.Project a0) { return false; }
    public void loadFile(java.io.File a0, String a1, String a2, Object a3) {}
    public void setMainView(linguist.MainView a0) {}
}
