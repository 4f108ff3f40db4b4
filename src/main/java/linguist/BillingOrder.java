/*
 * Holds an order's attributes in an insertion-ordered map plus an optional client name, and writes
 * them as an <order> element. The defaults fix the attribute order as number, date, return-date,
 * pay. The client becomes a nested <order-client> element after passing through
 * XMLHelper.resolveXMLEntities.
 */
package linguist;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Order information.
 */
public class BillingOrder {

    private LinkedHashMap attrMap = new LinkedHashMap(4);
    /**
     * A null client leaves out the <order-client> element; an empty string still writes an empty
     * one.
     */
    private String client;

    public BillingOrder() {
        // attributes
        setAttribute("number", "");
        setAttribute("date", "");
        setAttribute("return-date", "");
        setAttribute("pay", "");
    }

    public void setAttribute(String type, String value) {
        attrMap.put(type, value);
    }

    public String getAttribute(String type) {
        String value = (String)attrMap.get(type);
        return value;
    }

    public LinkedHashMap getAttributes() {
        return attrMap;
    }

    public void setClient(String con) {
        client = con;
    }

    public String getClient() {
        return client;
    }

    /**
     * With defaults and a client set, the output is <order number="" date="" return-date=""
     * pay="">, then the processed client text between <order-client> and </order-client>, then
     * </order>, one per line.
     */
    public String getXMLFormat() {
        StringBuffer sb = new StringBuffer();
        sb.append("<order");
        Set set = attrMap.keySet();
        Iterator i = set.iterator();
        while(i.hasNext()) {
            String s = (String)i.next();
            sb.append(" ");
            sb.append(s);
            sb.append('=');
            sb.append('"');
            sb.append((String)attrMap.get(s));
            sb.append('"');
        }
        sb.append(">\n");
        if(client != null) {
            sb.append("<order-client>");
            String xml_client = XMLHelper.resolveXMLEntities(client);
            sb.append(xml_client);
            sb.append("</order-client>\n");
        }
        sb.append("</order>\n");
        return sb.toString();
    }
}
