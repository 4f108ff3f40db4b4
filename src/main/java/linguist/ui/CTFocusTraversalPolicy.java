/*
 * Moves the focus through a fixed list of components, in list order, wrapping at both ends.
 */
package linguist.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

public class CTFocusTraversalPolicy extends FocusTraversalPolicy {

    private final Vector order;

    public CTFocusTraversalPolicy(Vector order) {
        this.order = new Vector(order);
    }

    @Override
    public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
        int idx = (order.indexOf(aComponent) + 1) % order.size();
        return (Component) order.get(idx);
    }

    @Override
    public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
        int idx = order.indexOf(aComponent) - 1;
        if (idx < 0) {
            idx = order.size() - 1;
        }
        return (Component) order.get(idx);
    }

    @Override
    public Component getDefaultComponent(Container focusCycleRoot) {
        return (Component) order.get(0);
    }

    @Override
    public Component getFirstComponent(Container focusCycleRoot) {
        return (Component) order.get(0);
    }

    @Override
    public Component getLastComponent(Container focusCycleRoot) {
        return (Component) order.lastElement();
    }
}
