package linguist.xliff;

public class CDATA extends linguist.DefaultXMLElement {
    public CDATA() {}
}
