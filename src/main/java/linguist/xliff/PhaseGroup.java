package linguist.xliff;

public class PhaseGroup extends linguist.DefaultXMLElement {
    public PhaseGroup() {}
}
