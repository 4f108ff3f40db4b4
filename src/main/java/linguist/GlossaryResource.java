package linguist;

public class GlossaryResource extends linguist.DefaultResource {
    public int newEntryIndex;
    public static int totalEntriesLoaded;
    public static boolean trialMessageDisplayed;
    public void addDirectEntry(String a0, String a1) {}
    public void addToSourceMap() {}
    public javax.swing.JTextPane getGlossaryPane() { return null; }
    public String getName() { return null; }
    public void importExcel() {}
    public boolean isBlocked() { return false; }
    public boolean isReadOnly() { return false; }
    public void joinGlossary() {}
    public void mergeTargets() {}
    public void reloadGlossary() {}
    public void removeDuplicates() {}
    public void removeSourceEqualsTarget() {}
    public void saveResourceOneThread() {}
    public void sort() {}
    public void sortByLengthAlphabet() {}
    public void updateDictionary(String a0, String a1, java.util.Map a2) {}
}
