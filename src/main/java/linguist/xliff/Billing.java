package linguist.xliff;

public class Billing {
    public linguist.DefaultXMLElement getDocument() { return null; }
    public linguist.DefaultXMLElement getInvoice() { return null; }
    public linguist.DefaultXMLElement getJob() { return null; }
    public linguist.DefaultXMLElement getOrder() { return null; }
    public linguist.DefaultXMLElement getRegister() { return null; }
    public void setInvoice(linguist.DefaultXMLElement a0) {}
}
