/*
 * The phase-group element of a file header, holding phase elements.
 */
package linguist.xliff;

public class PhaseGroup extends linguist.DefaultXMLElement {
    public PhaseGroup() {}

    public boolean isBlock() {
        return true;
    }
}
