/*
 * A context-group element; the AI chat of a unit is kept in one as context elements whose
 * context-type is "user" or "ai".
 */
package linguist.xliff;

import java.util.List;

public class ContextGroup extends linguist.DefaultXMLElement {

    public boolean isBlock() {
        return true;
    }

    /**
     * The context elements, in order.
     */
    public List getContexts() {
        return getChildren("context");
    }
}
