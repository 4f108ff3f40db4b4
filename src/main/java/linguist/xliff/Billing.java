/*
 * The records the billing editor fills: an order (client as content 0), a document (notes as
 * content 0), a job, a register and an invoice, each with all its attributes present and empty.
 */
package linguist.xliff;

import linguist.DefaultXMLElement;

public class Billing {
    private final DefaultXMLElement order = make("bill:order", new String[] { "number", "date", "return-date", "pay" }, "");
    private final DefaultXMLElement document = make("bill:document", new String[] { "name", "designation", "language", "creator" }, "");
    private final DefaultXMLElement job = make("bill:job", new String[] { "type", "language", "pages", "copies" }, null);
    private final DefaultXMLElement register = make("bill:register", new String[] { "layout", "file", "state" }, null);
    private DefaultXMLElement invoice;

    public Billing() {
        register.setAttribute("state", "new");
    }

    private static DefaultXMLElement make(String name, String[] attrs, String content) {
        DefaultXMLElement e = new DefaultXMLElement();
        e.setName(name);
        for (int i = 0; i < attrs.length; i++) {
            e.setAttribute(attrs[i], "");
        }
        if (content != null) {
            e.setContent(0, content);
        }
        return e;
    }

    public DefaultXMLElement getOrder() { return order; }
    public DefaultXMLElement getDocument() { return document; }
    public DefaultXMLElement getJob() { return job; }
    public DefaultXMLElement getRegister() { return register; }
    public DefaultXMLElement getInvoice() { return invoice; }
    public void setInvoice(DefaultXMLElement invoice) { this.invoice = invoice; }
}
