package linguist;

public class DefaultXMLElement implements linguist.XMLElement {
    public DefaultXMLElement() {}
    public void addChild(Object a0) {}
    public String getAttribute(String a0) { return null; }
    public java.util.LinkedHashMap getAttributes() { return null; }
    public java.util.List getChildren() { return null; }
    public java.util.List getChildren(String a0) { return null; }
    public Object getContent(int a0) { return null; }
    public String getName() { return null; }
    public String getXMLFormat() { return null; }
    public void removeChild(Object a0) {}
    public void setAttribute(String a0, String a1) {}
    public void setContent(int a0, Object a1) {}
    public void setName(String a0) {}
}
