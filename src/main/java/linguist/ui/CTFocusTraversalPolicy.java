package linguist.ui;

public class CTFocusTraversalPolicy extends java.awt.FocusTraversalPolicy {
    public CTFocusTraversalPolicy(java.util.Vector a0) {}
    public java.awt.Component getComponentAfter(java.awt.Container a0, java.awt.Component a1) { return null; }
    public java.awt.Component getComponentBefore(java.awt.Container a0, java.awt.Component a1) { return null; }
    public java.awt.Component getDefaultComponent(java.awt.Container a0) { return null; }
    public java.awt.Component getFirstComponent(java.awt.Container a0) { return null; }
    public java.awt.Component getLastComponent(java.awt.Container a0) { return null; }
}
