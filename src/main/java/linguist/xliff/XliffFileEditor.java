/*
 * Shows a modal dialog that collects a project name, a project folder and the source and target
 * languages of an XliffFile, then writes the choices back into the file's attributes and into
 * AppPreferences. The constructor takes a default name and location from the current project's
 * path, fills the location combo from the saved list of recent folders, and adds a label and combo
 * pair for each language attribute. On Finish or OK, actionPerformed checks the input, updates the
 * recent folders for a new project, copies the languages back as codes, adjusts the segmentation
 * language and closes. Cancel, Escape or closing the window only sets cancelled and closes.
 */
package linguist.xliff;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import linguist.AppPreferences;
import linguist.LanguageCodes;
import linguist.MainView;
import linguist.Project;
import linguist.Segmentation;
import linguist.ui.GridPanel;
import linguist.ui.UITools;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

public class XliffFileEditor extends JDialog implements ActionListener
{
	private JPanel jPanel1;
	private JPanel orgPanel;
	private JButton jButton1;
	private JButton jButton2;
	private JTextField fieldProjectName;
	private JComboBox projectLocationBox;
	private JComboBox combo1;
	private JComboBox combo2;
	private JComboBox combo8;
	private XliffFile doc;
	/**
	 * Set to true only by Cancel, Escape or closing the window; a successful Finish or OK leaves
	 * it false.
	 */
	public boolean cancelled=false;
	private MainView topui;
	private boolean isNew;
	/**
	 * Compared with 4 and 5 to decide whether the segmentation row is added.
	 */
	private int mode;
	/**
	 * Counts the label and field rows added to orgPanel; it is passed to makeCompactGrid, so it
	 * must match the number of pairs actually added.
	 */
	private int rows=0;
	private JCheckBox folderBox;
	private Project project;

	public XliffFileEditor(MainView topui, XliffFile doc, int mode, boolean isNew, String title)
	{
		// The true argument makes the dialog modal.
		super(topui, title, true);
		this.setResizable(false);
		this.doc=doc;
		this.topui=topui;
		this.isNew=isNew;
		String projectName=null;
		String projectLocation=null;
		project=topui.getProjectView().getProject();
		// Derives the defaults from the project file's path. For /home/u/Projects/Book/book.xlf
		// the name becomes "Book" and the location becomes /home/u/Projects.
		if (project!=null)
		{
			String projectPath=project.getProjectPath();
			if (projectPath!=null)
			{
				File f=new File(projectPath);
				if (f.exists())
				{
					f=f.getParentFile();
					if (f.exists())
					{
						projectName=f.getName();
						f=f.getParentFile();
						if (f.exists())
							projectLocation=f.getPath();
					}
				}
			}
		}
		this.mode=mode;
		jPanel1=new JPanel();
		jPanel1.setOpaque(false);
		jPanel1.setLayout(new GridLayout(0,2,5,5));
		orgPanel=new JPanel();
		orgPanel.setOpaque(false);
		SpringLayout orglay=new SpringLayout();
		orgPanel.setLayout(orglay);
		projectLocationBox=new JComboBox();
		projectLocationBox.setPreferredSize(new Dimension(600,32));
		projectLocationBox.setMaximumSize(new Dimension(600,32));
		// Only a new project gets the recent-location choices: the ';'-separated list is split,
		// and empty entries and paths that no longer exist are skipped.
		if (AppPreferences.projectLocations.length()>0&&isNew)
		{
			String[] arr=AppPreferences.projectLocations.split(";");
			for (int i=0;i<arr.length;i++)
			{
				String s=arr[i];
				if (s.length()>0)
				{
					File f=new File(s);
					if (f.exists())
						projectLocationBox.addItem(s);
				}
			}
		}
		// Editable, so a path typed by hand is accepted as well as one picked from the list.
		projectLocationBox.setEditable(true);
		// Default order: the current project's parent folder, then the last used folder, then a
		// Projects folder under the user's home.
		if (projectLocation!=null&&projectLocation.length()>0)
			projectLocationBox.setSelectedItem(projectLocation);
		else
		if (AppPreferences.projectLocationDir.length()>0)
			projectLocationBox.setSelectedItem(AppPreferences.projectLocationDir);
		else
		{
			String loc=System.getProperty("user.home")+AppPreferences.fs+"Projects";
			// on Windows, prefer the Documents folder when it exists
			if (AppPreferences.operatingSystem==0)
			{
				String wloc=System.getProperty("user.home")+AppPreferences.fs+"Documents";
				File f=new File(wloc);
				if (f.exists())
					loc=wloc+AppPreferences.fs+"Projects";
			}
			projectLocationBox.setSelectedItem(loc);
		}
		String plocation=ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("PROJECT LOCATION")+"...";
		JButton projectLocationButton=new JButton(plocation);
		projectLocationButton.setName("ProjectLocation");
		projectLocationButton.setHorizontalAlignment(JButton.LEFT);
		// Uses the JavaFX DirectoryChooser when the JavaFX runtime is ready and falls back to a
		// Swing JFileChooser otherwise.
		projectLocationButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (AppPreferences.isJavaFXReady())
				{
					// The JavaFX chooser must run on the JavaFX application thread. The chosen
					// path and any error message are passed back through invokeLater, because
					// Swing components are changed only on the event dispatch thread.
					Platform.runLater(new Runnable()
					{
						public void run()
						{
							try
							{
								final DirectoryChooser fileChooser=new DirectoryChooser();
								fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("PROJECT LOCATION"));
								File f=new File(AppPreferences.projectLocationDir);
								if (f.isDirectory() && f.canRead())
									fileChooser.setInitialDirectory(f);
								// Passing null gives the chooser no owner window; it returns null
								// when the user cancels.
								final File file=fileChooser.showDialog(null);
								if (file!=null)
								{
									final String path=file.getPath();
									SwingUtilities.invokeLater(new Runnable()
									{
										public void run()
										{
											projectLocationBox.setSelectedItem(path);
										}
									});
								}
							}
							catch (Exception ex)
							{
								final String s=ex.getMessage();
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										JOptionPane.showMessageDialog(topui,s);
									}
								});
							}
						}
					});
				}
				else
				{
					JFileChooser jFileChooser=new JFileChooser();
					jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					jFileChooser.setDialogTitle(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("PROJECT LOCATION"));
					jFileChooser.setSelectedFile(new File(""));
					File f=new File(AppPreferences.projectLocationDir);
					if (f.isDirectory())
						jFileChooser.setCurrentDirectory(f);
					// The location changes only when the user confirms a folder.
					if (JFileChooser.APPROVE_OPTION==jFileChooser.showOpenDialog(topui))
					{
						File file=jFileChooser.getSelectedFile();
						if (file!=null)
						{
							final String path=file.getPath();
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									projectLocationBox.setSelectedItem(path);
								}
							});
						}
					}
				}
			}
		});
		fieldProjectName=new JTextField();
		if (projectName!=null)
			fieldProjectName.setText(projectName);
		fieldProjectName.setName("ProjectName");
		// The name can be edited only for a new project. The field is read directly in
		// actionPerformed rather than through the jPanel1 pair loop.
		fieldProjectName.setEnabled(isNew);
		fieldProjectName.setCaretPosition(0);
		fieldProjectName.setMargin(new Insets(0,2,0,0));
		fieldProjectName.setFont(fieldProjectName.getFont().deriveFont(Font.BOLD));
		fieldProjectName.setPreferredSize(new Dimension(600,fieldProjectName.getPreferredSize().height));
		if (AppPreferences.linuxGTK)
			fieldProjectName.setCaretColor(fieldProjectName.getForeground());
		
		String pname=ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("PROJECT NAME:");
		JLabel label=new JLabel(pname);
		label.setName("ProjectName");
		label.setHorizontalAlignment(JLabel.RIGHT);
		orgPanel.add(label);
		orgPanel.add(fieldProjectName);

		rows++;
		
		orgPanel.add(projectLocationButton);
		orgPanel.add(projectLocationBox);

		rows++;

		// Iterates in the LinkedHashMap's insertion order, so the rows follow the order of the
		// file's attributes. Keys starting with "text:" and the "date" key get no row.
		LinkedHashMap attr=doc.getAttributes();
		if (attr!=null)
		{
			Set keys=attr.keySet();
			Iterator i=keys.iterator();
			while (i.hasNext())
			{
				String name=(String)i.next();
				if (name.startsWith("text:"))
					continue;
				if (name.equals("date"))
					continue;
				String value=(String)attr.get(name);
				String display="";
				
				if (name.equals("source-language"))
				{
					display=ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("SOURCE-LANGUAGE:");
					label=new JLabel(display);
					label.setHorizontalAlignment(JLabel.RIGHT);
					label.setName(name);
					label.setToolTipText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CLICK HERE TO SWITCH LANGUAGES"));
					// Clicking the label swaps the source and target selections; nothing happens
					// while either combo has no selection.
					label.addMouseListener(new MouseAdapter()
					{
						public void mouseClicked(MouseEvent e)
						{
							String src=(String)combo1.getSelectedItem();
							String trg=(String)combo2.getSelectedItem();
							if (src==null||trg==null)
								return;
							combo1.setSelectedItem(trg);
							combo2.setSelectedItem(src);
						}
					});
					// Style 1 is Font.BOLD.
					label.setFont(label.getFont().deriveFont(1));
					String[] langs=LanguageCodes.getNames();
					combo1=new JComboBox(langs);
					combo1.setEditable(true);
					Font cfont=combo1.getFont();
					float fsize=cfont.getSize2D();
					// Raises the combo font to at least 12 points.
					if (fsize<12)
						combo1.setFont(cfont.deriveFont(12f));
					// Shows the display name for a known code and the raw value otherwise, so an
					// unlisted language can still be shown and edited.
					String val=LanguageCodes.getName(value);
					if (val!=null)
						combo1.setSelectedItem(val);
					else
						combo1.setSelectedItem(value);
					// When an existing file already has a source language, the combo is locked.
					// Because disabled combos are skipped in actionPerformed, the stored value is
					// then kept.
					if (isNew==false&&value.length()>0)
						combo1.setEnabled(false);
					jPanel1.add(label);
					jPanel1.add(combo1);
				}
				else
				if (name.equals("target-language"))
				{
					display=ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("TARGET-LANGUAGE:");
					label=new JLabel(display);
					label.setHorizontalAlignment(JLabel.RIGHT);
					label.setName(name);
					label.setToolTipText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CLICK HERE TO SWITCH LANGUAGES"));
					label.addMouseListener(new MouseAdapter()
					{
						public void mouseClicked(MouseEvent e)
						{
							String src=(String)combo1.getSelectedItem();
							String trg=(String)combo2.getSelectedItem();
							if (src==null||trg==null)
								return;
							combo1.setSelectedItem(trg);
							combo2.setSelectedItem(src);
						}
					});
					label.setFont(label.getFont().deriveFont(1));
					String[] langs=LanguageCodes.getNames();
					combo2=new JComboBox(langs);
					combo2.setEditable(true);
					Font cfont=combo2.getFont();
					float fsize=cfont.getSize2D();
					if (fsize<12)
						combo2.setFont(cfont.deriveFont(12f));
					String val=LanguageCodes.getName(value);
					if (val!=null)
						combo2.setSelectedItem(val);
					else
						combo2.setSelectedItem(value);
					jPanel1.add(label);
					jPanel1.add(combo2);
				}
				// By operator precedence this reads (isNew&&mode==4)||mode==5. The label gets no
				// name, so the pair loop in actionPerformed writes nothing for this row. Index 1
				// preselects auto-segmentation.
				if ((isNew&&mode==4||mode==5)&&combo8==null)
				{
					display=ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("SEGMENTATION")+":";
					label=new JLabel(display);
					label.setHorizontalAlignment(JLabel.RIGHT);
					label.setFont(label.getFont().deriveFont(Font.BOLD));
					String[] types={ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("PROGRESSIVE SEGMENTATION"),ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("AUTO-SEGMENTATION")};
					combo8=new JComboBox(types);
					combo8.setEditable(false);
					Font cfont=combo8.getFont();
					float fsize=cfont.getSize2D();
					if (fsize<12)
						combo8.setFont(cfont.deriveFont(12f));
					combo8.setSelectedIndex(1);
					jPanel1.add(label);
					jPanel1.add(combo8);
				}
			}
		}
			
			jButton1=new JButton();
			jButton1.setOpaque(false);
			// Both buttons use an empty border of AppPreferences.borderSize on every side.
			jButton1.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize,AppPreferences.borderSize,AppPreferences.borderSize));
			if (isNew)
			{
				jButton1.setFont(jButton1.getFont().deriveFont(Font.BOLD));
				jButton1.setText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("FINISH"));
			}
			else
				jButton1.setText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("OK"));
			jButton1.addActionListener(this);
			jButton2=new JButton();
			jButton2.setOpaque(false);
			jButton2.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize,AppPreferences.borderSize,AppPreferences.borderSize));
			jButton2.setText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CANCEL"));
			jButton2.addActionListener(this);
			
			FontIcon ficon=FontIcon.of(MaterialDesign.MDI_CLOSE,jButton2.getFont().getSize()+4,jButton2.getForeground());
			jButton2.setIcon(ficon);
			ficon=FontIcon.of(MaterialDesign.MDI_CHECK,jButton1.getFont().getSize()+4,jButton1.getForeground());
			jButton1.setIcon(ficon);
			
			JToolBar buttonsPanel=new JToolBar();
			buttonsPanel.setFloatable(false);
			buttonsPanel.setLayout(new FlowLayout());
			buttonsPanel.add(jButton2);
			buttonsPanel.add(jButton1);
			GridPanel con=new GridPanel();
			con.setLayout(new BorderLayout());
			setContentPane(con);
			con.setBorder(new EmptyBorder(new Insets(10,10,0,10)));
			
			// Lays out orgPanel as rows by 2 columns with 10 pixels of padding between cells.
			UITools.makeCompactGrid(orgPanel,rows,2,0,0,10,10);
			
			con.add(orgPanel,BorderLayout.NORTH);
			con.add(jPanel1,BorderLayout.CENTER);
			con.add(buttonsPanel,BorderLayout.SOUTH);
			
			// Enter triggers jButton1 with doClick, so it goes through the same checks as a mouse
			// click. WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Enter and Escape work from whichever
			// child has focus.
			Action ENTER=new AbstractAction("ENTER")
			{
				public void actionPerformed(ActionEvent evt)
				{
					jButton1.doClick();
				}
			};
			con.getActionMap().put("ENTER",ENTER);
			
			Action ESC=new AbstractAction("ESC")
			{
				public void actionPerformed(ActionEvent evt)
				{
					cancelled=true;
					closeDialog();
				}
			};
			con.getActionMap().put("ESC",ESC);
			con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"ENTER");
			con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"ESC");
			// Closing the window through the title bar counts as a cancel.
			this.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent evt)
				{
					cancelled=true;
					closeDialog();
				}
			});
			pack();
			// Requested after pack() so the name field has keyboard focus when the dialog opens.
			fieldProjectName.requestFocusInWindow();
	}

	/**
	 * Hides and then disposes the dialog. For a modal dialog, hiding it returns control to the
	 * code that opened it.
	 */
	void closeDialog()
	{
		setVisible(false);
		dispose();
	}

	/**
	 * Checks are made in order, and each failure shows a message and returns with the dialog still
	 * open. The order is: name, location, new-project name characters, then the "original"
	 * attribute and the source language; the target language is checked only for an unknown XLIFF.
	 * Attributes and preferences written before a later failure stay changed.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==jButton1)
		{
			String proName=fieldProjectName.getText();
			Object item=projectLocationBox.getSelectedItem();
			
			if (proName.trim().length()==0)
			{
				JOptionPane.showMessageDialog(topui,ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("NO PROJECT NAME!"));
				return;
			}
			if (item==null)
			{
				JOptionPane.showMessageDialog(topui,ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("NO PROJECT LOCATION!"));
				return;
			}
			
			// The location is trimmed, so a location made only of spaces is rejected as missing.
			String proLocation=item.toString().trim();
			
			if (proLocation.length()==0)
			{
				JOptionPane.showMessageDialog(topui,ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("NO PROJECT LOCATION!"));
				return;
			}
			if (isNew)
			{
				// check if project name looks reasonable
				String invalidChars="\\/:*?\"<>|";
				char[] chars=proName.toCharArray();
				for (int i=0;i<chars.length;i++)
				{
					// Rejects path characters, control characters below 32, and 127 to 159 (DEL
					// and the C1 controls). For example, "My:Book" fails at ':'.
					if (invalidChars.indexOf(chars[i])>=0||chars[i]<32||chars[i]>126&&chars[i]<160)
					{
						JOptionPane.showMessageDialog(topui,"Invalid character in the Project name: "+chars[i]);
						return;
					}
				}
				
				// Stores the project name as "original"; the check after the pair loop relies on
				// this value for new projects.
				doc.setAttribute("original",fieldProjectName.getText());
				
				File f=new File(proLocation);
				// The folder becomes the last used location and enters the recent list only if it
				// already exists.
				if (f.exists())
				{
					AppPreferences.projectLocationDir=proLocation;
					// keep a short most-recent-first list of project locations
					if (AppPreferences.projectLocations.length()!=0)
					{
						boolean b=false;
						String[] arr=AppPreferences.projectLocations.split(";");
						for (int i=0;i<arr.length;i++)
						{
							String s=arr[i];
							// The comparison ignores case, so a path that differs only in letter
							// case is not added again.
							if (s.equalsIgnoreCase(proLocation))
							{
								b=true;
								break;
							}
						}
						if (b==false)
						{
							// With fewer than 6 entries the new folder is placed first. Otherwise
							// the entry after the last ';' is dropped before placing the new
							// folder first, which keeps the list at 6 entries. For example,
							// "a;b;c;d;e;f" plus g gives "g;a;b;c;d;e".
							if (arr.length<6)
							{
								AppPreferences.projectLocations=proLocation+";"+AppPreferences.projectLocations;
							}
							else
							{
								int fi=AppPreferences.projectLocations.lastIndexOf(';');
								if (fi!=-1)
								{
									AppPreferences.projectLocations=AppPreferences.projectLocations.substring(0,fi);
									AppPreferences.projectLocations=proLocation+";"+AppPreferences.projectLocations;
								}
							}
						}
					}
					else
						AppPreferences.projectLocations=proLocation;
				}
				// Builds the project directory as the location plus a separator plus the name. For
				// example, /home/u/Projects and Book give /home/u/Projects/Book.
				if (!proLocation.endsWith(AppPreferences.fs))
					proLocation=proLocation+AppPreferences.fs;
				AppPreferences.projectDirectory=proLocation+fieldProjectName.getText();
			}
	
			// components come in label/field pairs
			Component[] comps=jPanel1.getComponents();
			for (int i=0;i<comps.length;i++)
			{
				String type=null;
				String value=null;
				// A label or button supplies the attribute key through its name and moves i on to
				// its partner field. Only an enabled field supplies a value, so a locked source
				// language is never overwritten.
				if (comps[i] instanceof JLabel)
				{
					JLabel lab=(JLabel)comps[i];
					type=lab.getName();
					i++;
				}
				else
				if (comps[i] instanceof JButton)
				{
					JButton but=(JButton)comps[i];
					type=but.getName();
					i++;
				}
				if (comps[i] instanceof JTextField)
				{
					JTextField field=(JTextField)comps[i];
					if (field.isEnabled())
						value=field.getText();
				}
				else
				if (comps[i] instanceof JComboBox)
				{
					JComboBox field=(JComboBox)comps[i];
					if (field.isEnabled())
						value=(String)field.getSelectedItem();
				}
				if (type!=null&&value!=null)
				{
					if (type.equals("source-language"))
					{
						// Converts the display name back to a language code; a name that is not in
						// the list is stored as typed.
						String val=LanguageCodes.getCode(value);
						if (val!=null)
							doc.setAttribute(type,val);
						else
							doc.setAttribute(type,value);
					}
					else
					if (type.equals("target-language"))
					{
						String val=LanguageCodes.getCode(value);
						if (val!=null)
							doc.setAttribute(type,val);
						else
							doc.setAttribute(type,value);
					}
				}
			}
			// A new project always has a name here, so this check can only stop an existing file
			// whose "original" attribute is empty. The message depends on whether folderBox is
			// selected.
			String val=doc.getAttribute("original");
			if (val.length()==0)
			{
				if (folderBox!=null&&folderBox.isSelected())
					JOptionPane.showMessageDialog(topui,ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE SOURCE DOCUMENTS FOLDER"));
				else
					JOptionPane.showMessageDialog(topui,ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE DOCUMENT"));
				return;
			}
			val=doc.getAttribute("source-language");
			if (val.length()==0)
			{
				JOptionPane.showMessageDialog(topui,ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("SELECT A SOURCE LANGUAGE"));
				return;
			}
			// Remembers the source language as the default for the next dialog.
			if (!val.equals(AppPreferences.langCode1))
			{
				AppPreferences.langCode1=val;
			}
			// When the segmentation rules have changed and reload by name, the source language
			// pattern is applied to the reloaded rules. Otherwise the pattern is set only when the
			// current language code differs from the new one.
			Segmentation seg=topui.getSegmentation();
			if (seg!=null)
			{
				boolean loaded=false;
				if (seg.segmenationChanged())
				{
					String name=seg.getName();
					if (name!=null)
						loaded=seg.load(name);
				}
				if (loaded)
					seg.setLanguagePattern(val);
				else
				{
					String l=seg.getLanguageCode();
					if (l!=null&&l.equals(val)==false)
						seg.setLanguagePattern(val);
				}
			}
			val=doc.getAttribute("target-language");
			// An empty target language is refused only when the project's XLIFF is marked as
			// unknown; otherwise it is allowed, and a non-empty value becomes the default target
			// language.
			if (val==null||val.length()==0)
			{
				XLIFF xlf=this.project.getXLIFF();
				if (xlf.isUnknownXLIFF)
				{
					JOptionPane.showMessageDialog(topui,ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("SELECT A TARGET LANGUAGE"));
					return;
				}
			}
			else
				AppPreferences.langCode2=val;
			Project project=topui.getProjectView().getProject();
			// Puts the project into mode 3 and marks the file's datatype as "x-clipboard" before
			// the dialog closes.
			project.mode=3;
			doc.setAttribute("datatype","x-clipboard");
			setVisible(false);
			closeDialog();
		}
		else
		if (e.getSource()==jButton2)
		{
			// Writes nothing back and leaves the file's attributes unchanged.
			cancelled=true;
			closeDialog();
		}
	}
}
