package linguist.xliff;

public class AltTrans extends linguist.DefaultXMLElement {
    public AltTrans() {}
    public linguist.XMLElement getSource() { return null; }
    public linguist.XMLElement getTarget() { return null; }
    public String getTargetText() { return null; }
}
