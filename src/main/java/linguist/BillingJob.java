/*
 * Holds a job's attributes in an insertion-ordered map and writes them as one empty <job> XML
 * element. The four defaults fix the attribute order as type, language, pages, copies, and new
 * keys follow them.
 */
package linguist;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Job information.
 */
public class BillingJob {

    /**
     * A LinkedHashMap keeps each key's first insertion position, so overwriting a key keeps its
     * place in the XML.
     */
    private LinkedHashMap attrMap = new LinkedHashMap(4);

    public BillingJob() {
        // attributes
        setAttribute("type", "");
        setAttribute("language", "");
        setAttribute("pages", "");
        setAttribute("copies", "");
    }

    public void setAttribute(String type, String value) {
        attrMap.put(type, value);
    }

    public String getAttribute(String type) {
        String value = (String)attrMap.get(type);
        return value;
    }

    /**
     * Returns the live map, so changes made through it show up in later XML.
     */
    public LinkedHashMap getAttributes() {
        return attrMap;
    }

    /**
     * With only the defaults set, the result is <job type="" language="" pages="" copies=""> and
     * then </job>, each followed by a newline.
     */
    public String getXMLFormat() {
        StringBuffer sb = new StringBuffer();
        sb.append("<job");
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
        // close job tag
        sb.append("</job>\n");
        return sb.toString();
    }
}
