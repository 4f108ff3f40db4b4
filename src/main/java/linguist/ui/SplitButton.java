/*
 * A component that pairs a main button with a narrow arrow button, and the arrow button toggles a
 * popup menu. A BorderLayout puts the main button in the center, taking the remaining width, and
 * the arrow at the east edge. The menu is supplied later through setMenu and can be replaced at
 * any time, because the arrow looks it up on each click.
 */
package linguist.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class SplitButton extends JComponent {

	private JButton mainButton;
	private JButton dropDownButton;
	private JPopupMenu dropDownMenu;

	public SplitButton() {

		this(" ");
	}

	public SplitButton(String text) {

		this(new JButton(text), SwingConstants.SOUTH);
	}

	public SplitButton(String text, int orientation) {

		this(new JButton(text), orientation);
	}

	public SplitButton(JButton mainButt, final int orientation) {

		this.mainButton = mainButt;

		// The arrow is fixed at 22 px wide and at the main button's preferred height at
		// construction time, so later changes to the main button don't resize it.
		dropDownButton = new JButton(
				new ArrowIcon(orientation, mainButton.getForeground()));
		dropDownButton.setPreferredSize(new Dimension(
				22,
				mainButton.getPreferredSize().height));
		dropDownButton.setMaximumSize(new Dimension(
				22,
				mainButton.getPreferredSize().height));
		dropDownButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Without a menu the click does nothing.
				if (dropDownMenu == null)
					return;
				// Shows the menu 2 px above the main button for a northward orientation, otherwise
				// 2 px below it, in the main button's coordinate space; a second click hides it.
				if (!dropDownMenu.isVisible())
					dropDownMenu.show(mainButton, mainButton.getX(), mainButton
							.getY()
									+ (orientation == SwingConstants.NORTH
											? -dropDownMenu.getPreferredSize().height - 2
											: mainButton.getHeight() + 2));
				else
					dropDownMenu.setVisible(false);
			}
		});

		setLayout(new BorderLayout());
		add(mainButton, BorderLayout.CENTER);
		add(dropDownButton, BorderLayout.EAST);
	}

	public void setMenu(JPopupMenu menu) {

		dropDownMenu = menu;
	}

	public JButton getMainButton() {

		return mainButton;
	}

	public JButton getDropDownButton() {

		return dropDownButton;
	}

	public JPopupMenu getMenu() {

		return dropDownMenu;
	}

	private static JMenuItem addMI(String text) {

		// The item's action prints its action command, which for a JMenuItem defaults to its text.
		JMenuItem mi = new JMenuItem(text);
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				System.out.println(e.getActionCommand());
			}
		});
		return mi;
	}

}
