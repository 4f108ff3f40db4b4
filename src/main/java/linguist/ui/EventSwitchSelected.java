/*
 * Single-method callback; implementers receive true on selection and false on deselection.
 */
package linguist.ui;

/**
 * Notified when a UI element is selected or deselected.
 */
public interface EventSwitchSelected {
	public void onSelected(boolean selected);
}
