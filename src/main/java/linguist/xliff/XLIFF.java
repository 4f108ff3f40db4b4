package linguist.xliff;

public class XLIFF extends linguist.DefaultXMLElement {
    public XLIFF() {}
    public static int fileCounter;
    public static int firstPassCounter;
    public boolean isCrackerXLIFF;
    public boolean isDocumentBilingual;
    public boolean isExternalToolXLIFF;
    public boolean isMQXLIFF;
    public boolean isMXLIFF;
    public boolean isPO;
    public boolean isStudioXLIFF;
    public boolean isSubtitles;
    public boolean isTXLIFF;
    public boolean isTXML;
    public boolean isUncleaned;
    public boolean isUnknownXLIFF;
    public boolean saved;
    public static int unitCounter;
    public void addToMemory(String a0, linguist.xliff.XLIFFUnit a1, boolean a2, boolean a3) {}
    public void edit(String a0) {}
    public java.util.List getContentsFiles() { return null; }
    public linguist.xliff.XliffFile getCurrentFile() { return null; }
    public linguist.xliff.XliffFile getFile(int a0) { return null; }
    public java.util.List getFiles() { return null; }
    public String getFormat() { return null; }
    public String getGlueMode() { return null; }
    public int getID() { return 0; }
    public String getLastID() { return null; }
    public String getPath() { return null; }
    public int getVersion() { return 0; }
    public linguist.xliff.XliffView getView() { return null; }
    public linguist.xliff.XliffWorkflow getWorkflow() { return null; }
    public boolean isCurrentFile(int a0) { return false; }
    public boolean setCurrentFile(linguist.xliff.XliffFile a0) { return false; }
    public boolean setCurrentFile(int a0) { return false; }
    public void setFormat() {}
    public void setLangEnvironment(String a0, String a1) {}
    public void setLastID(String a0) {}
    public void setSegmentSeparator(String a0) {}
    public void setStatus(linguist.xliff.XLIFFUnit a0, int a1) {}
    public void setWorkflow(Object a0) {}
}
