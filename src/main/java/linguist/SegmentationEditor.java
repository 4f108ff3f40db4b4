/*
 * Modal Swing dialog for editing segmentation rules stored as an XMLElement tree, or a plain text
 * buffer when given a StringBuffer. For an element it shows one button per child, text fields for
 * text content and for beforebreak/afterbreak children, and a grid of its attributes. Each button
 * opens a nested SegmentationEditor through showXMLElement, which blocks until that dialog closes
 * and then reads its status (-1 cancel, 0 delete, 1 OK). The caller applies that status to
 * parentXML by removing, replacing or appending the child. OK copies field values back into
 * parentXML or the buffer.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import linguist.ui.UITools;

/**
 * Acts as the listener for its own Delete, OK and Cancel buttons; the result is read through
 * getStatus only after the modal dialog has closed.
 */
public class SegmentationEditor extends JDialog implements ActionListener {

	/**
	 * Parent frame for every nested editor, and the frame that showXMLElement centres them over.
	 */
	private MainView owner;
	private JPanel elementsPanel;
	private JPanel jPanel1, jPanel3, jPanel4;
	private JButton jButton0, jButton2, jButton3;
	private JTextPane jtextArea;
	/**
	 * Attribute map of parentXML read at construction; the order of its keys fixes the order of
	 * the label/editor pairs in jPanel1.
	 */
	private LinkedHashMap attr;
	/**
	 * Starts at -1, so closing the window or pressing Esc reports cancel unless Delete (0) or OK
	 * (1) set it first.
	 */
	private int status = -1;
	private JPanel jPanel5;
	/**
	 * Only one of parentXML and stringXML is set, depending on the constructor argument;
	 * actionPerformed tests parentXML first.
	 */
	private XMLElement parentXML;
	private StringBuffer stringXML;
	/**
	 * Child whose languagerulename is "Default" and which has no languagepattern attribute; new
	 * languagerules are inserted ahead of it so it stays the last child.
	 */
	XMLElement defLangRule;
	/**
	 * Child whose languagerulename is "Default" and which has a languagepattern attribute; it is
	 * kept last when new languagemaps are added.
	 */
	XMLElement defLangMap;

	/** Creates a modal editor for an XMLElement or a StringBuffer */
	public SegmentationEditor(MainView owner, Object xmle) {
		// The final true makes the dialog modal, so setVisible(true) in showXMLElement returns
		// only after closeDialog runs.
		super(owner, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTATION EDITOR"), true);
		setResizable(false);
		this.owner = owner;

		//Buttons box
		jPanel3 = new JPanel();
		jPanel3.setOpaque(false);
		jPanel3.setLayout(new GridLayout(1, 3, 5, 3));
		jPanel3.setBorder(new EmptyBorder(new Insets(5, 5, 0, 5)));

		// Delete button
		jButton0 = new JButton();
		jButton0.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DELETE"));
		jButton0.addActionListener(this);

		// Delete is hidden for body, maprules and languagerules elements and shown for every other
		// element and for StringBuffer input.
		boolean delete = true;
		if (xmle instanceof XMLElement) {
			XMLElement exml = (XMLElement) xmle;
			String n = exml.getName();
			if (n.equals("body") || n.equals("maprules")
					|| n.equals("languagerules"))
				delete = false;
		}

		// Stays null when the element has no children, and then the centre holds text fields or
		// nothing.
		JScrollPane scroll = null;
			
		if (xmle instanceof XMLElement) {

			parentXML = (XMLElement) xmle;
			List elements = parentXML.getChildren();
			int size = elements.size();

			//Panel to fill with elements
			if (size > 0) {
				if (parentXML.getName().equals(new String("body"))) {
					parentXML.getChildren("maprules");
					parentXML.getChildren("langrules");
				}
				elementsPanel = new JPanel();
				elementsPanel.setOpaque(false);
				elementsPanel.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
				// Zero rows with one column stacks the buttons vertically and adds a row for each
				// one.
				elementsPanel.setLayout(new GridLayout(0, 1, 5, 5));
				scroll = new JScrollPane(elementsPanel);
				scroll.getVerticalScrollBar().setUnitIncrement(10);
				scroll.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
				// With more than ten children the viewport is fixed at 800x400 and scrolls; with
				// fewer, pack sizes the dialog to fit the buttons.
				if (size > 10) {
					scroll.setPreferredSize(new Dimension(800, 400));
				}
			}
			// count advances for every child, text included; rows counts the label/field pairs
			// placed in jPanel5.
			int count = 0;
			int rows = 0;
			Iterator it = elements.iterator();
			while (it.hasNext()) {
				count++;
				Object o = it.next();
				if (o instanceof XMLElement) {
					XMLElement elem = (XMLElement) o;
					String ename = elem.getName();
					String menuName = null;
					// The label is the languagerulename attribute if there is one, else the
					// element name. For example, a languagemap with languagerulename "Default" and
					// a languagepattern becomes defLangMap and is labelled "Default".
					String att = elem.getAttribute("languagerulename");
					if (att != null) {
						if (att.equals(new String("Default"))) {
							if (elem.getAttribute("languagepattern") != null) {
								defLangMap = elem;
							} else {
								defLangRule = elem;
							}
						}
						menuName = att;
					} else {
						menuName = elem.getName();
					}
					
					//Refine rule buttons
					if (menuName.equals(new String("rule"))) {
						// A rule is labelled with the localized BREAK: text when break is "yes" or
						// absent, and EXCEPTION: when it is "no", followed by five spaces. Any
						// other break value leaves the label as "rule". The text of every
						// beforebreak child, then every afterbreak child, is appended after it.
						String br = elem.getAttribute("break");
						if (br != null) {
							if (br.equals(new String("yes"))) {
								menuName = ResourceBundle.getBundle("linguist/Bundle",
										AppPreferences.getUserLocale()).getString("BREAK:")+"     ";
							} else if (br.equals(new String("no"))) {
								menuName = ResourceBundle.getBundle("linguist/Bundle",
										AppPreferences.getUserLocale()).getString("EXCEPTION:")+"     ";
							}
						} else {
							menuName = ResourceBundle.getBundle("linguist/Bundle",
									AppPreferences.getUserLocale()).getString("BREAK:")+"     ";
						}
						List list = elem.getChildren("beforebreak");
						Iterator itt = list.iterator();
						while (itt.hasNext()) {
							XMLElement before = (XMLElement) itt.next();
							// Only the first content item of each child goes into the label.
							Object oo = before.getContent(0);
							if (oo != null) {
								String cont = oo.toString();
								menuName += cont;
							}
						}
						list = elem.getChildren("afterbreak");
						Iterator itt1 = list.iterator();
						while (itt1.hasNext()) {
							XMLElement after = (XMLElement) itt1.next();
							Object oo = after.getContent(0);
							if (oo != null) {
								String cont = oo.toString();
								menuName += cont;
							}
						}
					} else if (menuName.equals(new String("beforebreak")) || menuName.equals(new String("afterbreak"))) {
						// beforebreak and afterbreak children are edited inline rather than
						// through a button. The field records its element under the "element"
						// client property so OK can write the text back, and menuName is set to
						// null so no button is made.
						if (jPanel5 == null) {
							jPanel5 = new JPanel(new SpringLayout());
							jPanel5.setOpaque(false);
							jPanel5.setBorder(new EmptyBorder(new Insets(5, 10, 10, 10)));
						}
						JLabel label = new JLabel(menuName+":");
						label.setHorizontalAlignment(SwingConstants.RIGHT);
						JTextField field = new JTextField();
						// Keeps the field's natural height and widens it to 400 pixels.
						field.setPreferredSize(new Dimension(400, field.getPreferredSize().height));
						Object oo = elem.getContent(0);
						if (oo != null) {
							field.setText(oo.toString());
						}
						field.putClientProperty("element", elem);
						jPanel5.add(label);
						jPanel5.add(field);
						rows++;
						menuName = null;
					}

					//First add buttons
					if (ename.equals(new String("languagerule"))
							|| ename.equals(new String("languagemap"))
							|| ename.equals(new String("rule"))) {
						// The "New ..." button is added once, ahead of the first child, and only
						// when that first child is a languagerule, languagemap or rule. The kind
						// of element it creates is taken from that first child's name.
						if (count == 1) {
							JButton newItem = new JButton(
									new AbstractAction("New "+ename+"...") {
								public void actionPerformed(ActionEvent evt) {
									//open editor to edit the new element next without adding it to parent;
									XMLElement nelem = new DefaultXMLElement();
									// The new element is built as a template and stays detached
									// until its editor returns OK. A languagerule gets one rule
									// with break="no" and empty beforebreak/afterbreak, a
									// languagemap gets empty languagepattern and languagerulename,
									// and a rule gets break="no" with empty before/after children.
									nelem.setName(ename);
									if (ename.equals(new String("languagerule"))) {
										nelem.setAttribute("languagerulename", "");
										XMLElement rule = new DefaultXMLElement();
										rule.setName("rule");
										rule.setAttribute("break", "no");
										XMLElement before = new DefaultXMLElement();
										before.setName("beforebreak");
										before.setContent(0, "");
										XMLElement after = new DefaultXMLElement();
										after.setName("afterbreak");
										after.setContent(0, "");
										rule.addChild(before);
										rule.addChild(after);
										nelem.addChild(rule);
									} else if (ename.equals(new String("languagemap"))) {
										nelem.setAttribute("languagepattern", "");
										nelem.setAttribute("languagerulename", "");
									} else if (ename.equals(new String("rule"))) {
										nelem.setAttribute("break", "no");
										XMLElement before = new DefaultXMLElement();
										before.setName("beforebreak");
										before.setContent(0, "");
										XMLElement after = new DefaultXMLElement();
										after.setName("afterbreak");
										after.setContent(0, "");
										nelem.addChild(before);
										nelem.addChild(after);
									}
									// Opens the nested editor and blocks until it closes. Cancel
									// and Delete both drop the template, because only status 1
									// attaches it.
									int st = showXMLElement(nelem);
									if (st == 1) {
										if (ename.equals(new String("languagemap"))) {
											parentXML.addChild(nelem);
											// Removing and re-adding the default keeps it last.
											// For example, children [A, Default] plus new B
											// becomes [A, Default, B] and then [A, B, Default].
											if (defLangMap != null) {
												parentXML.removeChild(defLangMap);
												parentXML.addChild(defLangMap);
											}
										} else if (ename.equals(new String("languagerule"))) {
											parentXML.addChild(nelem);
											if (defLangRule != null) {
												parentXML.removeChild(defLangRule);
												parentXML.addChild(defLangRule);
											}
										} else {
											// A new rule is simply appended; rules have no default
											// entry to keep last.
											parentXML.addChild(nelem);
										}
										// The new button's label is languagerulename, else the
										// break value mapped to BREAK:/EXCEPTION: (another break
										// value is shown raw), else the element name. Unlike the
										// labels of existing rules, no before/after text is
										// appended.
										String menuName = null;
										String att = nelem.getAttribute("languagerulename");
										if (att == null) {
											att = nelem.getAttribute("break");
											if (att != null) {
												if (att.equals(new String("yes"))) {
													att = ResourceBundle.getBundle("linguist/Bundle",
															AppPreferences.getUserLocale()).getString("BREAK:")+"     ";
												} else if (att.equals(new String("no"))) {
													att = ResourceBundle.getBundle("linguist/Bundle",
															AppPreferences.getUserLocale()).getString("EXCEPTION:")+"     ";
												}
											}
										}
										if (att != null) {
											menuName = att;
										} else {
											menuName = nelem.getName();
										}
										// The button for a newly added element handles only
										// Delete, which removes the element from parentXML and the
										// button from the panel; OK does not change its label.
										JButton button = new JButton(
												new AbstractAction(menuName) {
											public void actionPerformed(ActionEvent evt) {
												JButton b = (JButton) evt.getSource();
												int st = showXMLElement(nelem);
												if (st == 0) {
													parentXML.removeChild(nelem);
													//Main obj is updated through parentXML
													elementsPanel.remove(b);
													// validate makes the GridLayout recompute the
													// remaining rows, and repaint clears the area the
													// button occupied.
													elementsPanel.validate();
													elementsPanel.repaint();
												}
											}
										});
										button.setHorizontalAlignment(SwingConstants.LEFT);
										elementsPanel.add(button);
										elementsPanel.validate();
										elementsPanel.repaint();
									}
								}
							});
							elementsPanel.add(newItem);
						}
					}

					//Then add elements buttons
					if (menuName != null) {
						// The two group elements get fixed English labels instead of their tag
						// names.
						if (menuName.equals(new String("maprules"))) {
							menuName = new String("Language maps");
						} else if (menuName.equals(new String("languagerules"))) {
							menuName = new String("Language rules");
						}
						// Labels longer than 100 characters are cut. For example, a 130-character
						// rule label shows its first 100 characters followed by " ...".
						if (menuName.length() > 100) {
							menuName = menuName.substring(0, 100) + " ...";
						}
						// Final copies are captured by the anonymous action, which runs after the
						// loop has moved on.
						final XMLElement elem1 = elem;
						JButton button = new JButton(
								new AbstractAction(menuName) {
							public void actionPerformed(ActionEvent evt) {
								JButton b = (JButton) evt.getSource();
								// Delete (0) detaches the child and drops its button. OK (1) puts
								// the element back at its current index in parentXML and rebuilds
								// the rule label the same way the constructor did.
								int st = showXMLElement(elem1);
								if (st == 0) {
									parentXML.removeChild(elem1);
									//Main obj is updated through parentXML
									elementsPanel.remove(b);
									elementsPanel.validate();
									elementsPanel.repaint();
								} else if (st == 1) {
									// Content changes made through nested editors go straight into
									// parentXML, so they remain even if this dialog is later
									// cancelled.
									int cindex = parentXML.getChildren().indexOf(elem1);
									if (cindex >= 0) {
										parentXML.setContent(cindex, elem1);
									}
									String buttonName = elem1.getName();
									if (buttonName.equals(new String("rule"))) {
										String buttonText = null;
										String br = elem1.getAttribute("break");
										if (br != null) {
											if (br.equals(new String("yes"))) {
												buttonText = ResourceBundle.getBundle("linguist/Bundle",
														AppPreferences.getUserLocale()).getString("BREAK:")+"     ";
											} else if (br.equals(new String("no"))) {
												buttonText = ResourceBundle.getBundle("linguist/Bundle",
														AppPreferences.getUserLocale()).getString("EXCEPTION:")+"     ";
											}
										} else {
											buttonText = ResourceBundle.getBundle("linguist/Bundle",
													AppPreferences.getUserLocale()).getString("BREAK:")+"     ";
										}
										List list = elem1.getChildren("beforebreak");
										Iterator itt = list.iterator();
										while (itt.hasNext()) {
											XMLElement before = (XMLElement) itt.next();
											Object oo = before.getContent(0);
											if (oo != null) {
												String cont = oo.toString();
												buttonText += cont;
											}
										}
										list = elem1.getChildren("afterbreak");
										Iterator itt2 = list.iterator();
										while (itt2.hasNext()) {
											XMLElement after = (XMLElement) itt2.next();
											Object oo = after.getContent(0);
											if (oo != null) {
												String cont = oo.toString();
												buttonText += cont;
											}
										}
										// buttonText stays null when break is neither "yes" nor
										// "no", and the button then keeps its old text.
										if (buttonText != null) {
											b.setText(buttonText);
										}
									}
								}
							}
						});
						button.setHorizontalAlignment(SwingConstants.LEFT);
						elementsPanel.add(button);
					}
				} else if (o instanceof String) {
					// Text content of parentXML becomes a field labelled with parentXML's own name
					// and linked to parentXML, so OK stores the edited text as its content 0.
					if (jPanel5 == null) {
						jPanel5 = new JPanel(new SpringLayout());
						jPanel5.setOpaque(false);
						jPanel5.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
					}
					JLabel label = new JLabel(parentXML.getName()+":");
					label.setHorizontalAlignment(SwingConstants.RIGHT);
					JTextField field = new JTextField();
					field.setPreferredSize(new Dimension(200, 26));
					if (o != null) {
						field.setText(o.toString());
						field.putClientProperty("element", parentXML);
					}
					jPanel5.add(label);
					jPanel5.add(field);
					rows++;
				}	
			}
			// The row count must match the number of label/field pairs added, because the grid has
			// exactly two columns.
			if (jPanel5 != null) {
				UITools.makeCompactGrid(jPanel5, rows, 2, 6, 6, 6, 6);
			}

			//Modify attributes
			attr = parentXML.getAttributes();
			// Every attribute gets a right-aligned label named after the attribute key and then
			// its editor. actionPerformed relies on this label-then-editor order.
			int arows = 0;
			if (attr != null) {
				jPanel1 = new JPanel(new SpringLayout());
				jPanel1.setOpaque(false);
				jPanel1.setBorder(new EmptyBorder(new Insets(5, 40, 5, 40)));
				Set keys = attr.keySet();
				Iterator i = keys.iterator();
				while (i.hasNext()) {
					String lname = (String) i.next();
					String value = (String) attr.get(lname);
					JLabel label = new JLabel(lname+":");
					label.setName(lname);
					label.setHorizontalAlignment(SwingConstants.RIGHT);
					jPanel1.add(label);
					// break is limited to yes/no. On this non-editable combo, a stored value
					// outside the list leaves "yes", the first item, selected.
					if (lname.equals(new String("break"))) {
						String[] items = {"yes","no"};
						JComboBox box = new JComboBox(items);
						box.setSelectedItem(value);
						jPanel1.add(box);
					} else {
						// The caret is set to 0 so long values show their start; the bold font and
						// 200-pixel width apply to every attribute field.
						JTextField field = new JTextField(value);
						field.setCaretPosition(0);
						field.setMargin(new Insets(0, 2, 0, 0));
						field.setFont(field.getFont().deriveFont(Font.BOLD));
						field.setPreferredSize(new Dimension(200, field.getPreferredSize().height));
						jPanel1.add(field);
					}
					arows++;
				}
			}
			if (jPanel1 != null) {
				UITools.makeCompactGrid(jPanel1, arows, 2, 6, 6, 6, 6);
			}
		} else if (xmle instanceof StringBuffer) {
			// In text mode the caller's StringBuffer is the model. It is edited in place on OK, so
			// the caller reads the new text from the same object.
			stringXML = (StringBuffer) xmle;
			jPanel4 = new JPanel();
			jPanel4.setOpaque(false);
			jPanel4.setLayout(new BorderLayout());
			jPanel4.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
			jtextArea = new JTextPane();
			jtextArea.setPreferredSize(new Dimension(400, 200));
			jtextArea.setFont(new java.awt.Font(AppPreferences.fontname, Font.BOLD, AppPreferences.fontsize));
			// A background preference of 0 keeps the pane's default colours; any other value also
			// applies the foreground colour to the text and caret.
			if (AppPreferences.background != 0) {
				Color background = new Color(AppPreferences.background);
				Color foreground = new Color(AppPreferences.foreground);
				jtextArea.setCaretColor(foreground);
				jtextArea.setBackground(background);
				jtextArea.setForeground(foreground);
			}
			jtextArea.setMargin(new Insets(5, 5, 5, 5));
			JScrollPane jScrollPane = new JScrollPane(jtextArea);
			jtextArea.setText(xmle.toString());
			jtextArea.setCaretPosition(0);
			jPanel4.add(jScrollPane);
		}

		// Ok button
		jButton2 = new JButton();
		jButton2.setText(ResourceBundle.getBundle("linguist/Bundle",
					AppPreferences.getUserLocale()).getString("OK"));
		jButton2.addActionListener(this);

		// Cancel button
		jButton3 = new JButton();
		jButton3.setText(ResourceBundle.getBundle("linguist/Bundle",
					AppPreferences.getUserLocale()).getString("CANCEL"));
		jButton3.addActionListener(this);

		// Buttons are laid out left to right as Delete (when allowed), OK, Cancel.
		if (delete) jPanel3.add(jButton0);
		jPanel3.add(jButton2);
		jPanel3.add(jButton3);

		JPanel con = new JPanel();
		setContentPane(con);

		Border border = new EmptyBorder(5, 10, 5, 10);
		con.setBorder(border);

		con.setLayout(new BorderLayout());
		// Only one component can fill the centre. Inline text fields take precedence over the text
		// pane and the button list, so an element with both field children and button children
		// shows only the fields.
		if (jPanel1 != null) con.add(jPanel1, BorderLayout.NORTH);
		if (jPanel5 != null) {
			con.add(jPanel5, BorderLayout.CENTER);
		} else if (jPanel4 != null) {
			con.add(jPanel4, BorderLayout.CENTER);
		} else if (scroll != null) {
			con.add(scroll, BorderLayout.CENTER);
		}
		con.add(jPanel3, BorderLayout.SOUTH);
		//ENTER confirms, ESC cancels
		final Action enterAction = new AbstractAction("ENTER") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButton2.doClick();
			}
		};
		// Enter and Esc trigger OK and Cancel through doClick, so they take exactly the button
		// path. WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes them work while focus is in any child
		// field.
		con.getActionMap().put("ENTER", enterAction);
		final Action escAction = new AbstractAction("ESC") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButton3.doClick();
			}
		};
		con.getActionMap().put("ESC", escAction);
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

		// Closing the window leaves status at its current value, -1 unless a button set it, so the
		// caller treats it as cancel.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				closeDialog();
			}
		});
		// pack must run here because showXMLElement reads the preferred size to centre the dialog
		// before showing it.
		pack();
	}

	/** Closes the dialog */
	void closeDialog() {
		// Hiding the modal dialog releases the blocked setVisible(true) in showXMLElement, and
		// dispose frees the native window.
		setVisible(false);
		dispose();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Delete changes nothing here; it only reports status 0, and the caller detaches the
		// element.
		if (e.getSource() == jButton0) {
			status = 0;
			closeDialog();
		} else if (e.getSource() == jButton2) {
			//Update values of parent properties
			if (parentXML != null) {
				// Field values are written back only on OK. The attribute components alternate
				// label, editor, so after reading a label's name i is advanced to its editor. For
				// example, [label "break", combo "no"] leads to setAttribute("break", "no").
				if (jPanel1 != null) {
					Component[] comps = jPanel1.getComponents();
					for (int i=0; i<comps.length; i++) {
						String type = null;
						String value = null;
						if (comps[i] instanceof JLabel) {
							JLabel lab = (JLabel) comps[i];
							type = lab.getName();
							i++;
						}
						if (comps[i] instanceof JTextField) {
							JTextField field = (JTextField) comps[i];
							value = field.getText();
						} else if (comps[i] instanceof JComboBox) {
							JComboBox field = (JComboBox) comps[i];
							value = (String) field.getSelectedItem();
						}
						if (type != null && value != null) {
							parentXML.setAttribute(type, value);
						}
					}
				}
				if (jPanel5 != null) {
					Component[] comps = jPanel5.getComponents();
					for (int i=0; i<comps.length; i++) {
						if (comps[i] instanceof JTextField) {
							JTextField field = (JTextField) comps[i];
							String value = field.getText();
							// The element is either a beforebreak/afterbreak child or parentXML
							// itself for plain text content; its content 0 is replaced by the
							// field text.
							XMLElement elem = (XMLElement) field.getClientProperty("element");
							elem.setContent(0, value);
						}
					}
				}
			} else if (stringXML != null) {
				// Clearing and then appending keeps the caller's buffer object and replaces its
				// whole text.
				stringXML.setLength(0);
				stringXML.append(jtextArea.getText());
			}
			status = 1;
			closeDialog();
		} else if (e.getSource() == jButton3) {
			// Cancel discards only this dialog's field edits; children already added or removed
			// through nested editors stay changed.
			status = -1;
			closeDialog();
		}
	}

	/**
	 * Builds a menu tree that mirrors the children of parent, with the same new/edit/delete
	 * handling as the button list. Submenus are filled only when the user opens them, so recursion
	 * goes only as deep as the tree is browsed.
	 */
	private void setXMLMenu (XMLElement parent, List elements, JMenu menu) {
		if (elements != null) {
			// index is the element's position in elements, used with setContent; count counts the
			// items in the current menu to decide when to overflow.
			int index = 0;
			int count = 0;
			Iterator i = elements.iterator();
			while (i.hasNext()) {
				Object o = i.next();
				int eindex = index;
				index++;
				count++;
				if (o instanceof XMLElement) {
					final XMLElement elem = (XMLElement) o;
					String att = elem.getAttribute("languagerulename");
					String menuName = null;
					if (att != null) {
						if (att.equals(new String("Default"))) {
							if (elem.getAttribute("languagepattern") != null) {
								defLangMap = elem;
							} else {
								defLangRule = elem;
							}
						}
						menuName = att;
					} else {
						menuName = elem.getName();
					}
					// The "New ..." item appears only before the first element, and only when that
					// element's name is languagerule, languagemap or rule. The templates use the
					// localized placeholder text instead of empty strings.
					if (index == 1) {
						final String name = elem.getName();
						if (name.equals(new String("languagerule"))
							|| name.equals(new String("languagemap"))
							|| name.equals(new String("rule"))) {
							JMenuItem newItem = new JMenuItem(
									new AbstractAction("New "+name+"...") {
								public void actionPerformed(ActionEvent evt) {
									//open editor to edit the new element next without adding it to parent;
									XMLElement nelem = new DefaultXMLElement();
									// As in the constructor, the template is attached only on OK,
									// and new maps and rules are inserted ahead of the stored
									// default.
									nelem.setName(name);
									if (name.equals(new String("languagerule"))) {
										nelem.setAttribute("languagerulename", "");
										XMLElement rule = new DefaultXMLElement();
										rule.setName("rule");
										rule.setAttribute("break", "no");
										XMLElement before = new DefaultXMLElement();
										before.setName("beforebreak");
										before.setContent(0, ResourceBundle.getBundle("linguist/Bundle",
												AppPreferences.getUserLocale()).getString("SET A RULE HERE!"));
										XMLElement after = new DefaultXMLElement();
										after.setName("afterbreak");
										after.setContent(0, ResourceBundle.getBundle("linguist/Bundle",
												AppPreferences.getUserLocale()).getString("SET A RULE HERE!"));
										rule.addChild(before);
										rule.addChild(after);
										nelem.addChild(rule);
									} else if (name.equals(new String("languagemap"))) {
										nelem.setAttribute("languagepattern", "");
										nelem.setAttribute("languagerulename", "");
									} else if (name.equals(new String("rule"))) {
										nelem.setAttribute("break", "no");
										XMLElement before = new DefaultXMLElement();
										before.setName("beforebreak");
										before.setContent(0, ResourceBundle.getBundle("linguist/Bundle",
												AppPreferences.getUserLocale()).getString("SET A RULE HERE!"));
										XMLElement after = new DefaultXMLElement();
										after.setName("afterbreak");
										after.setContent(0, ResourceBundle.getBundle("linguist/Bundle",
												AppPreferences.getUserLocale()).getString("SET A RULE HERE!"));
										nelem.addChild(before);
										nelem.addChild(after);
									}
									int st = showXMLElement(nelem);
									if (st == 0) {
										parent.removeChild(elem);
									} else if (st == 1) {
										if (name.equals(new String("languagemap"))) {
											parent.addChild(nelem);
											if (defLangMap != null) {
												parent.removeChild(defLangMap);
												parent.addChild(defLangMap);
											}
										} else if (name.equals(new String("languagerule"))) {
											parent.addChild(nelem);
											if (defLangRule != null) {
												parent.removeChild(defLangRule);
												parent.addChild(defLangRule);
											}
										} else {
											parent.addChild(nelem);
										}
									}
								}
							});
							menu.add(newItem);
						}
					}
					if (menuName.equals(new String("rule"))) {
						// Here a rule with no break attribute keeps the label "rule" and gets no
						// before/after text appended.
						String br = elem.getAttribute("break");
						if (br != null) {
							if (br.equals(new String("yes"))) {
								menuName = ResourceBundle.getBundle("linguist/Bundle",
										AppPreferences.getUserLocale()).getString("BREAK:")+"     ";
							} else if (br.equals(new String("no"))) {
								menuName = ResourceBundle.getBundle("linguist/Bundle",
										AppPreferences.getUserLocale()).getString("EXCEPTION:")+"     ";
							}
							List list = elem.getChildren("beforebreak");
							Iterator it = list.iterator();
							while (it.hasNext()) {
								XMLElement before = (XMLElement) it.next();
								Object oo = before.getContent(0);
								if (oo != null) {
									String cont = oo.toString();
									menuName += cont;
								}
							}
							list = elem.getChildren("afterbreak");
							Iterator it1 = list.iterator();
							while (it1.hasNext()) {
								XMLElement after = (XMLElement) it1.next();
								Object oo = after.getContent(0);
								if (oo != null) {
									String cont = oo.toString();
									menuName += cont;
								}
							}
						}
					}

					// count is incremented before this test, so the 21st element opens a "NEXT
					// ELEMENTS..." submenu and count restarts at 0. The first menu therefore holds
					// 20 elements and each chained submenu holds 21 (elements 21 to 41, then 42
					// onward).
					if (count > 20) {
						count = 0;
						JMenu nextMenu = new JMenu(ResourceBundle.getBundle("linguist/Bundle",
									AppPreferences.getUserLocale()).getString("NEXT ELEMENTS..."));
						menu.addSeparator();
						menu.add(nextMenu);
						menu = nextMenu;
					}
					JMenu emenu = new JMenu(menuName);
					menu.add(emenu);
					// On selection the submenu gets an edit item and, if the element has children,
					// a separator and a recursive listing. Deselection empties it, so the next
					// opening reflects any edits made meanwhile.
					emenu.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							JMenu menu = (JMenu) e.getItem();
							if (e.getStateChange() == ItemEvent.SELECTED) {
								// add an edit item, then recursively add subelements to the menu
								JMenuItem editItem = new JMenuItem(
									new AbstractAction(ResourceBundle.getBundle("linguist/Bundle",
												AppPreferences.getUserLocale()).getString("EDIT ELEMENT")) {
									public void actionPerformed(ActionEvent evt) {
										//open editor to edit the element and set parent's content
										int st = showXMLElement(elem);
										if (st == 0) {
											parent.removeChild(elem);
										} else if (st == 1) {
											int cindex = parent.getChildren().indexOf(elem);
											if (cindex >= 0) {
												parent.setContent(cindex, elem);
											}
										}
									}
								});
								menu.add(editItem);
								List elems = elem.getChildren();
								if (elems != null && elems.size() > 0) {
									menu.addSeparator();
									setXMLMenu(elem, elems, menu);
								}
							} else if (e.getStateChange() == ItemEvent.DESELECTED) {
								menu.removeAll();
							}
						}
					});
				} else if (o instanceof String) {
					// Text content is copied into a StringBuffer so the nested text editor can
					// change it in place. OK stores the new text at eindex, and Delete removes the
					// content matching the unchanged original text.
					final StringBuffer elem = new StringBuffer(o.toString());
					JMenuItem item = new JMenuItem(
						new AbstractAction(ResourceBundle.getBundle("linguist/Bundle",
									AppPreferences.getUserLocale()).getString("SET A RULE...")) {
						public void actionPerformed(ActionEvent evt) {
							//open editor to edit the selected text
							int st = showXMLElement(elem);
							if (st == 0) {
								parent.removeChild(elem.toString());
							} else if (st == 1) {
								parent.setContent(eindex, elem.toString());
							}
						}
					});
					// The HTML body of width 500 wraps long rule text inside the menu item; empty
					// text keeps the localized "SET A RULE..." label.
					if (elem.length() > 0) {
						item.setText("<html><body width=500>"+elem.toString()+"</body></html>");
					}
					menu.add(item);
				}
			}
		}
	}

	/** Edits an XMLElement or a StringBuffer with a new editor and returns
	 *	its closing status.
	 *  @param elem XMLElement or StringBuffer to edit
	 *  @return The status of closing returned by the dialog: -1 = Cancel, 0 = Delete, 1 = Ok.
	 */
	private int showXMLElement(Object elem) {
		// The nested editor is centred over the owner frame. For example, a 1000-wide frame at
		// x=100 with a 400-wide dialog gives x = (1000-400)/2 + 100 = 400. setVisible blocks
		// because the dialog is modal, so getStatus is read after it closes.
		SegmentationEditor dlg = new SegmentationEditor(owner, elem);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = owner.getSize();
		Point loc = owner.getLocation();
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
			(frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setVisible(true);
		return dlg.getStatus();
	}
	
	/**
	 * Meaningful only after the dialog has closed: -1 cancel, 0 delete, 1 OK.
	 */
	public int getStatus() {
		return status;
	}

}
