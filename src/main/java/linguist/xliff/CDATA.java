/*
 * A CDATA section inside segment content; it is written back as <![CDATA[...]]>.
 */
package linguist.xliff;

public class CDATA extends linguist.DefaultXMLElement {
    public CDATA() {
        setName("!CDATA");
    }
}
