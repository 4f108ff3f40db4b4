package linguist.xliff;

public class ContextGroup extends linguist.DefaultXMLElement {
    public java.util.List getContexts() { return null; }
}
