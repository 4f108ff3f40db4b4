package linguist.xliff;

public class XliffView {
    public void browseToUnit(int a0) {}
    public void clearContents() {}
    public int getCurrentTUIndex() { return 0; }
    public java.util.List getFilteredUnits() { return null; }
    public java.util.List getGluedUnits() { return null; }
    public linguist.xliff.XliffMenu getMenu() { return null; }
    public linguist.xliff.XLIFFUnit getUnitInView(String a0) { return null; }
    public void replaceBeforeEdit(linguist.xliff.XLIFFUnit a0) {}
    public void setContent(String a0, boolean a1) {}
    public void setLastTU(boolean a0) {}
    public void viewTypeChanged() {}
}
