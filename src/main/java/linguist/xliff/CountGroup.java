/*
 * A count-group element of a file header: count children by count-type and unit.
 */
package linguist.xliff;

public class CountGroup extends linguist.DefaultXMLElement {
    public CountGroup() {}

    public boolean isBlock() {
        return true;
    }
}
