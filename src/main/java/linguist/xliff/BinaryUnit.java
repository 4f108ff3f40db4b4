/*
 * A bin-unit element, kept as read.
 */
package linguist.xliff;

public class BinaryUnit extends linguist.DefaultXMLElement {

    public boolean isBlock() {
        return true;
    }
}
