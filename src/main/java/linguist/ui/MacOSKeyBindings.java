/*
 * Adds macOS-style shortcuts to a text component's InputMap. It maps Command and Option key
 * strokes to the action names Swing's DefaultEditorKit uses for clipboard, selection and caret
 * movement. The bindings only take effect if the component's ActionMap holds actions under those
 * names. put replaces any existing binding for the same key stroke.
 */
package linguist.ui;

import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;

public class MacOSKeyBindings {

	/**
	 * Command-key modifier; as an instance field it can be changed before addOSXKeyStrokes is
	 * called.
	 */
	int MASK = KeyEvent.META_DOWN_MASK;

	public void addOSXKeyStrokes(InputMap inputMap) {

		// Standard Mac editing shortcuts
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, MASK), "copy-to-clipboard");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, MASK), "paste-from-clipboard");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, MASK), "cut-to-clipboard");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, MASK), "select-all");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, MASK), "unselect");

		// Mac text navigation
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.ALT_DOWN_MASK), "delete-next-word");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.ALT_DOWN_MASK), "delete-previous-word");

		// Command with Left or Right moves to the start or end of the line; adding Shift extends
		// the selection instead.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, MASK), "caret-begin-line");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, MASK), "caret-end-line");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, MASK | KeyEvent.SHIFT_DOWN_MASK), "selection-begin-line");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, MASK | KeyEvent.SHIFT_DOWN_MASK), "selection-end-line");

		// Option with the arrows moves by word; adding Shift selects by word.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK), "caret-previous-word");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK), "caret-next-word");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK),
				"selection-previous-word");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK),
				"selection-next-word");

		// Document navigation
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, MASK), "caret-end");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, MASK), "caret-begin");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, MASK | KeyEvent.SHIFT_DOWN_MASK), "selection-end");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, MASK | KeyEvent.SHIFT_DOWN_MASK), "selection-begin");

	}
}
