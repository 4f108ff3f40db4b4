package linguist;

public class Workflow {
    public Workflow(linguist.MainView a0) {}
    public static boolean holdClipboardTrnasfer;
    public boolean justStarted;
    public boolean noLookup;
    public boolean resetLookup;
    public void addStringToPlaceables(String a0) {}
    public void align() {}
    public void appSegment() {}
    public int getCurrentPosition() { return 0; }
    public int getMode() { return 0; }
    public java.util.List getPlaceables() { return null; }
    public String getSource() { return null; }
    public java.util.List getTags() { return null; }
    public String getTarget() { return null; }
    public linguist.Translatable getTranslatable() { return null; }
    public boolean hasSegments() { return false; }
    public void markTargetTags(javax.swing.text.StyledDocument a0, String a1) {}
    public void nextSegment() {}
    public void previewSegments(String a0) {}
    public boolean previewSegmentsWithNotes(String a0) { return false; }
    public void resetSegments() {}
    public void saveCurrentContext() {}
    public void setLookupSegments(String a0, String a1, String a2) {}
    public void setSource(String a0, boolean a1) {}
    public void setTarget(String a0) {}
    public void setTranslatable(linguist.Translatable a0) {}
    public boolean start() { return false; }
    public void updateCount(String a0) {}
}
