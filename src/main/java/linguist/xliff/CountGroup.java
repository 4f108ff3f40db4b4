package linguist.xliff;

public class CountGroup extends linguist.DefaultXMLElement {
    public CountGroup() {}
}
