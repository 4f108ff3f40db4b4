package linguist.xliff;

public class FileHeader extends linguist.DefaultXMLElement {
    public FileHeader() {}
    public void setPhaseGroup(linguist.xliff.PhaseGroup a0) {}
    public void setSkeletonReference(String a0) {}
}
