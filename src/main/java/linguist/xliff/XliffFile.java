package linguist.xliff;

public class XliffFile extends linguist.DefaultXMLElement {
    public XliffFile() {}
    public void addGlossary(String a0, String a1) {}
    public void addReference(String a0, String a1) {}
    public linguist.xliff.FileBody getBody() { return null; }
    public int getFirstTUID() { return 0; }
    public linguist.xliff.FileHeader getHeader() { return null; }
    public String getHeaderNote() { return null; }
    public String getLastID() { return null; }
    public String getReference(String a0) { return null; }
    public String getShortName() { return null; }
    public String getTranslatablePath() { return null; }
    public boolean hasTranslationUnits() { return false; }
    public void removeGlossary(String a0) {}
    public void removeLibreOfficeReference() {}
    public void removeReference(String a0) {}
    public void setBody(linguist.xliff.FileBody a0) {}
    public void setHeader(linguist.xliff.FileHeader a0) {}
    public void setLastID(String a0) {}
}
