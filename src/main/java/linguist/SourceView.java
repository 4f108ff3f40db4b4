/*
 * Builds and runs the source-segment panel: a toolbar for moving between segments, joining
 * segments and zooming, above a styled, read-mostly text pane that shows the current source
 * segment. The constructor sets the panel's transparency and background from AppPreferences, then
 * builds the toolbar and the text pane in that order. Selections made in the pane go to the
 * glossary, AI translation, speech or an in-memory recording list, depending on preferences. The
 * recording list is kept in itemsMap, shown in a rebuilt popup menu, and cleared when it is
 * listed, translated or stopped. Undo, tag protection and the prompter wrap the pane's document.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import linguist.text.ProtectedDocument;
import linguist.text.SegmentEditorKit;
import linguist.text.TargetStyleConstants;
import linguist.translatables.TextDocument;
import linguist.ui.Colors;
import linguist.ui.GridPanel;
import linguist.ui.HTMLFormat;
import linguist.ui.HighlightCaret;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

public class SourceView extends GridPanel {

	private MainView topui;
	private MyUndoListener undoHandler;
	private JScrollPane jscroll;
	private JToolBar bar;
	private JButton buttonTrans;
	private JTextPane sourceTextPane;
	private JPopupMenu pop;
	private Prompter prompter;
	/**
	 * Maps each trimmed recorded selection to a String[2] holding the source text and the target
	 * selection (or whole target text); entries keep insertion order. The field is null whenever
	 * recording is off.
	 */
	private LinkedHashMap itemsMap;
	private StyledDocument document;
	private ProtectedDocument protectedDoc;
	JButton buttonSelectedWords;
	/**
	 * Counts consecutive Shift key releases in the source pane; any typed character or other
	 * released key resets it to zero.
	 */
	private int shiftDown;
	/**
	 * Text document that receives listed selections; it is created on first use by listSelections
	 * and reused while its document is still present.
	 */
	private TextDocument selectedWordsEditor;

	SourceView(MainView parent){
		topui=parent;
		
		// An alpha other than -1 selects the transparent mode, where the grid is drawn and the
		// theme background keeps its RGB but takes the preference alpha.
		if(AppPreferences.alpha!=-1){
			setOpaque(false);
			setGrid(true);
			setTransparent(true);
			Color c=new Color(AppPreferences.tbackground2);
			Color color=new Color(c.getRed(),c.getGreen(),c.getBlue(),AppPreferences.alpha);
			setBackground(color);
			
		} else {
			setOpaque(true);
			setGrid(AppPreferences.backGrid);
			// A zero tbackground2 means no theme colour, so the look-and-feel background is left
			// as it is.
			if(AppPreferences.tbackground2!=0){
				Color c=new Color(AppPreferences.tbackground2);
				setBackground(c);
			}
		}
		
		setLayout(new BorderLayout());

		// The toolbar must exist before recording starts, because startWordRecording adds
		// buttonSelectedWords to bar.
		createToolBar();
		createTextArea();	
		
		if(AppPreferences.selectionRecording)
			startWordRecording();
	}
	
	/**
	 * Replaces the border with a one-pixel light gray line along the top only, carrying the
	 * localized "SOURCE SEGMENT" title right-aligned in the given colour.
	 */
	public void setBorderTitleColor(Color color){
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1,0,0,0,Color.lightGray),ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("SOURCE SEGMENT"),TitledBorder.RIGHT,TitledBorder.DEFAULT_POSITION,null,color));
	}
	/**
	 * Creates the toolbar and all its buttons, but leaves buttonSelectedWords off the bar;
	 * startWordRecording adds it and stopSelectionRecording removes it.
	 */
	private void createToolBar() {
		bar=new JToolBar();
		bar.setFloatable(false); 	
	
		if(AppPreferences.alpha!=-1)
			bar.setOpaque(false);
		else
			bar.setOpaque(true);

		if(AppPreferences.tbackground2!=0)
			bar.setBackground(topui.getMainPanelBackgroundColor());
	
		// The transparency slider exists only in transparent mode and ranges over a full 0–255
		// alpha.
		if(AppPreferences.alpha!=-1){
			JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 255, AppPreferences.alpha);
			slider.setName("SliderUITransparency");
			slider.setOpaque(false);
			slider.setPaintLabels(false);
			slider.setPaintTicks(false);
			slider.setPreferredSize(new Dimension(50,(int)slider.getPreferredSize().getHeight()));
			slider.setMaximumSize(new Dimension(50,(int)slider.getPreferredSize().getHeight()));
			
			slider.addChangeListener(new ChangeListener(){

				@Override
				public void stateChanged(ChangeEvent e) {
				
					JSlider slider=(JSlider)e.getSource();
				
					AppPreferences.alpha=slider.getValue();
					ArrayList panels=topui.getPanels();
					Iterator it=panels.iterator();
					while(it.hasNext()){
						GridPanel panel=(GridPanel)it.next();
						Color c=panel.getBackground();
						int r=c.getRed();
						int g=c.getGreen();
						int b=c.getBlue();
						panel.setBackground(new Color(r,g,b,AppPreferences.alpha));
					}
				}});
			
			bar.add(slider);
		}
		buttonSelectedWords=new JButton();
		buttonSelectedWords.setOpaque(false);
		buttonSelectedWords.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));	
		buttonSelectedWords.setForeground(new Color(AppPreferences.toolBarsForeground));	

		if(AppPreferences.tbackground2!=0)
			buttonSelectedWords.setBackground(topui.getMainPanelBackgroundColor());

		FontIcon ficon=FontIcon.of(MaterialDesign.MDI_MOUSE,buttonSelectedWords.getFont().getSize()+4,Colors.getIconsColor());
		buttonSelectedWords.setIcon(ficon);
		
		buttonSelectedWords.setToolTipText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("SELECTION RECORDING")+" ("+Options.getShortcutComboString("k35")+")");
		
		buttonSelectedWords.setName("RecordListSelected");	
		buttonSelectedWords.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){

				// Shift-click sends all recorded selections to AI translation and clears the list,
				// skipping the selection lookup below.
				int mod=e.getModifiers();

				// shift-click translates the recorded selections
				if((mod&ActionEvent.SHIFT_MASK)==ActionEvent.SHIFT_MASK){
					translateSelectedWords();
					return;
				}

				// Looks for selected text in the source pane first, then the target pane, then the
				// project pane; tpane ends on the first pane that has a selection, or on the
				// project pane if none does.
				JTextPane tpane=null;
				tpane=sourceTextPane;

				String word=tpane.getSelectedText();
				
				if(word==null){
					tpane=topui.getTargetPane();
					word=tpane.getSelectedText();
					
					if(word==null){
						tpane=topui.getProjectView().getProjectPane();	
						word=tpane.getSelectedText();
						
						// When no pane has a selection, getAIResource is called and its result is
						// not used here.
						if(word==null)
						topui.getResourceView().getAIResource();
						
					}
				}
				
				// Moving the caret to the selection end collapses the selection. The word has
				// already been read above, so it survives this step.
				if(tpane!=null){
					int p=tpane.getSelectionEnd();
					if(p!=-1){
						tpane.setCaretPosition(p);
					}
				}
			
				// With automatic recording off, a click on a selection records it directly. With
				// automatic recording on, or with nothing selected, the recording popup opens five
				// pixels below the button.
				if(word!=null && !AppPreferences.autoSelectionRecording)
					addSelectedWord(word,true);
				else{
					JButton button=(JButton)e.getSource();
					showSelectionPopUp(bar,button.getX(),button.getY()+button.getHeight()+5);
				}
			}			
		});


		JButton buttonZoomM=new JButton();
		buttonZoomM.setOpaque(false);
		buttonZoomM.setToolTipText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("ZOOM -")+" ("+Options.getShortcutComboString("k87")+")");

		ficon=FontIcon.of(MaterialDesign.MDI_MAGNIFY_MINUS,buttonZoomM.getFont().getSize()+4,Colors.getIconsColor());
		buttonZoomM.setIcon(ficon);
		buttonZoomM.setName("DecreaseFontSize");	
		buttonZoomM.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));	
		buttonZoomM.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				topui.getResourceView().zoomMinus();
			}			
		});
		
		JButton buttonZoomP=new JButton();
		buttonZoomP.setOpaque(false);
		buttonZoomP.setToolTipText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("ZOOM +")+" ("+Options.getShortcutComboString("k86")+")");

		ficon=FontIcon.of(MaterialDesign.MDI_MAGNIFY_PLUS,buttonZoomP.getFont().getSize()+4,Colors.getIconsColor());
		buttonZoomP.setIcon(ficon);
		buttonZoomP.setName("IncreaseFontSize");	
		buttonZoomP.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));	
		buttonZoomP.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				topui.getResourceView().zoomPlus();
			}			
		});
		
		JButton buttonAppend=new JButton();
		buttonAppend.setOpaque(false);
		buttonAppend.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));	
		ficon=FontIcon.of(MaterialDesign.MDI_CALL_MERGE,buttonAppend.getFont().getSize()+4,Colors.getIconsColor());
		buttonAppend.setIcon(ficon);
		buttonAppend.setToolTipText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("JOIN SEGMENTS")+" ("+Options.getShortcutComboString("k4")+")");
		
		buttonAppend.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){		
				
				// Joins through the workflow view, passing 0 to append.
				WorkflowView flow=topui.getWorkflowView();
				flow.append(0);
			}			
		});	
		
		buttonAppend.setName("JoinSegments");
		
		JButton buttonNext=new JButton(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("NEXT"));
		buttonNext.setForeground(new Color(AppPreferences.toolBarsForeground));
		
		if(AppPreferences.tbackground2!=0)
			buttonNext.setBackground(topui.getMainPanelBackgroundColor());
		
		buttonNext.setOpaque(false);
		buttonNext.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));	
		ficon=FontIcon.of(MaterialDesign.MDI_ARROW_RIGHT_BOLD_CIRCLE_OUTLINE,buttonNext.getFont().getSize()+4,Colors.getIconsColor());
		buttonNext.setIcon(ficon);
		buttonNext.setToolTipText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("MOVE TO THE NEXT SEGMENT")+" ("+Options.getShortcutComboString("k2")+")");
		
		buttonNext.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				
				WorkflowView flow=topui.getWorkflowView();
				flow.next();	
			}			
		});	
		
		buttonNext.setName("NextSegment");
		
		JButton buttonPrevious=new JButton(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("PREVIOUS"));
		buttonPrevious.setForeground(new Color(AppPreferences.toolBarsForeground));
		
		if(AppPreferences.tbackground2!=0)
		buttonPrevious.setBackground(topui.getMainPanelBackgroundColor());
		
		buttonPrevious.setOpaque(false);
		buttonPrevious.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));	
		ficon=FontIcon.of(MaterialDesign.MDI_ARROW_LEFT_BOLD_CIRCLE_OUTLINE,buttonPrevious.getFont().getSize()+4,Colors.getIconsColor());
		buttonPrevious.setIcon(ficon);
		buttonPrevious.setToolTipText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("MOVE TO THE PREVIOUS SEGMENT")+" ("+Options.getShortcutComboString("k3")+")");
		
		buttonPrevious.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
						
				WorkflowView flow=topui.getWorkflowView();
				flow.previous();	
			}			
		});	
		
		buttonPrevious.setName("PreviousSegment");
		
		bar.add(buttonPrevious);
		bar.add(buttonNext);
		bar.add(buttonAppend);
		bar.addSeparator();

		bar.add(buttonZoomP);
		bar.add(buttonZoomM);

		add(bar,BorderLayout.NORTH);
		
	}
	public JToolBar getToolBar() {
		return bar;
	}

	/**
	 * Builds the source text pane: its colours, the named styles used to mark terms, phrases,
	 * placeables and patterns, and its mouse, key, focus and document listeners. It also sets up
	 * tag protection and undo, then wraps the pane in a scroll pane that may get a watermark
	 * viewport. Everything is read from AppPreferences at the time of the call, so changing a
	 * preference later does not restyle the pane.
	 */
	@SuppressWarnings("serial")
	private void createTextArea() {	
		
		sourceTextPane=new JTextPane();		
		sourceTextPane.setEditorKit(new SegmentEditorKit());
		sourceTextPane.setDragEnabled(AppPreferences.draganddrop);
		sourceTextPane.putClientProperty("type", "langview2");
		
		Graphics g=sourceTextPane.getGraphics();
		Graphics2D g2d = null;
		// The instanceof test also skips a null Graphics, which getGraphics returns for a
		// component that is not yet displayable.
		if(g instanceof Graphics2D){
			g2d=(Graphics2D)g;
			g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
		}
		int fontColor;
		
		// With no theme background colour and no background image, the pane's default foreground
		// is copied into both foreground preferences and the HTML styles are rebuilt from it.
		// Otherwise the theme colours are applied to the pane.
		if(AppPreferences.tbackground2==0 && AppPreferences.tBackgroundIm2.length()<=0){
			AppPreferences.pforeground=sourceTextPane.getForeground().getRGB();
			AppPreferences.foreground=AppPreferences.pforeground;
			HTMLFormat.setStyles();
			fontColor=AppPreferences.pforeground;
			
			if(AppPreferences.linuxGTK)
				sourceTextPane.setCaretColor(sourceTextPane.getForeground());
			    
		} else {
			Color tbackground=new Color(AppPreferences.tbackground2);
			Color tforeground=new Color(AppPreferences.tforeground2);
			Color selection=new Color(AppPreferences.selection);
			// The selection colour is made half transparent (alpha 127) when a grid or background
			// image would otherwise be hidden under it.
			if(AppPreferences.backGrid || AppPreferences.tBackgroundIm.length()>0)
				selection=topui.toAlphaColor(selection,127);	
			sourceTextPane.setSelectionColor(selection);
			sourceTextPane.setCaretColor(tforeground);
			sourceTextPane.setBackground(tbackground);
			sourceTextPane.setForeground(tforeground);
			sourceTextPane.setSelectedTextColor(tforeground);
			fontColor=AppPreferences.tforeground2;
		}
		
		// termBorderBright is true for any font colour except pure black. It decides below whether
		// placeables get a white foreground.
		if(fontColor==Color.BLACK.getRGB()) // check bright for switching colours of borders
			Colors.termBorderBright=false;
		else
			Colors.termBorderBright=true;
		
		if(AppPreferences.laf!=null && AppPreferences.laf.equals("Mac OS"))
			sourceTextPane.setCaret(new HighlightCaret());
			
		sourceTextPane.setFont(new Font(AppPreferences.sfontname,AppPreferences.sfontstyle,AppPreferences.sfontsize));				
		document=sourceTextPane.getStyledDocument();
		
		document.addDocumentListener(new DocumentListener(){

			@Override
			public void changedUpdate(DocumentEvent e) {
				undoHandler.compoundEditEnd(false);
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
					
				topui.resetCharacterCount();	
				
				// A non-null "tags" document property is a one-shot request: it is cleared at once
				// so that the next insert does not trigger it again. Tag marking is deferred with
				// invokeLater because a Swing document cannot be changed from inside its own
				// DocumentListener notification.
				StyledDocument sdoc=(StyledDocument)e.getDocument();
				Object o=sdoc.getProperty("tags");
				if (o!=null){				
					sdoc.putProperty("tags",null);
					SwingUtilities.invokeLater(new Runnable() {				
						@Override
						public void run() {
							
							// Tags are marked only when the document holds more than one
							// character, using a bold form of the pane font at tagsfontsize.
							if(document.getLength()>1){
								Font font=sourceTextPane.getFont();
								font=font.deriveFont(Font.BOLD,AppPreferences.tagsfontsize);				
								XMLHelper.markTags(sdoc,font);
							}
						}
					});
				}
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				topui.resetCharacterCount();	
			}});
		
		if(AppPreferences.invisibles){
			document.putProperty("invisibles",true);
		}
					
		Color placolor=new Color(AppPreferences.placeablesColor);
		Style style=document.addStyle("Placeable",null);
		StyleConstants.setBackground(style,placolor);
		if(Colors.termBorderBright)
			StyleConstants.setForeground(style,Color.WHITE);
		
		TargetStyleConstants.setTermBorder(style,true);
		
		Color termcolor=new Color(AppPreferences.matchColor2);
		
		// Each match colour gets three styles: the base colour, a brighter "Low" variant and a
		// darker "High" variant, each made with factor 0.9.
		Color termcolorLow=GridPanel.brighter(termcolor,0.9);
		Color termcolorHigh=GridPanel.darker(termcolor,0.9);
		Color termcolorfont=new Color(AppPreferences.matchColorFont2);
		
		Color phrasecolor=new Color(AppPreferences.matchColor);
		Color phrasecolorLow=GridPanel.brighter(phrasecolor,0.9);
		Color phrasecolorHigh=GridPanel.darker(phrasecolor,0.9);
		Color phrasecolorfont=new Color(AppPreferences.matchColorFont);
		
		Style gstyle=document.addStyle("Terms",null);
		Style gstyleLow=document.addStyle("TermsLow",null);
		Style gstyleHigh=document.addStyle("TermsHigh",null);
		
		// Background and border are set only when the term colour differs from the pane
		// background, since a highlight in the same colour would not show.
		if(AppPreferences.tbackground2!=AppPreferences.matchColor2){
			StyleConstants.setBackground(gstyle,termcolor);
			StyleConstants.setBackground(gstyleLow,termcolorLow);
			StyleConstants.setBackground(gstyleHigh,termcolorHigh);
			TargetStyleConstants.setTermBorder(gstyle,true);
			TargetStyleConstants.setTermBorder(gstyleLow,true);
			TargetStyleConstants.setTermBorder(gstyleHigh,true);
		}
		
		// The term foreground is set only when it differs from the pane's font colour; otherwise
		// the styles inherit the normal text colour.
		if(fontColor!=AppPreferences.matchColorFont2){
			StyleConstants.setForeground(gstyle,termcolorfont);
			StyleConstants.setForeground(gstyleLow,termcolorfont);
			StyleConstants.setForeground(gstyleHigh,termcolorfont);
		}
		
		Style mstyle=document.addStyle("Phrases",null);
		Style mstyleLow=document.addStyle("PhrasesLow",null);
		Style mstyleHigh=document.addStyle("PhrasesHigh",null);
		
		if(AppPreferences.tbackground2!=AppPreferences.matchColor){
			StyleConstants.setBackground(mstyle,phrasecolor);
			StyleConstants.setBackground(mstyleLow,phrasecolorLow);
			StyleConstants.setBackground(mstyleHigh,phrasecolorHigh);
			TargetStyleConstants.setTermBorder(mstyle,true);
			TargetStyleConstants.setTermBorder(mstyleLow,true);
			TargetStyleConstants.setTermBorder(mstyleHigh,true);
		} else {
			HTMLFormat.matchColorHTML=HTMLFormat.matchColorHTML2;
			HTMLFormat.matchColorHTMLNoMT=HTMLFormat.matchColorHTML2;
		}
		
		if(fontColor!=AppPreferences.matchColorFont){
			StyleConstants.setForeground(mstyle,phrasecolorfont);
			StyleConstants.setForeground(mstyleLow,phrasecolorfont);
			StyleConstants.setForeground(mstyleHigh,phrasecolorfont);
		}
			
		style=document.addStyle("Tags",null);
		style=document.addStyle("",null);
		style=document.addStyle("Normal",null);
		StyleConstants.setForeground(style,sourceTextPane.getForeground());
		style=document.addStyle("SpaceNB",null);
		StyleConstants.setBackground(style,Color.LIGHT_GRAY);
			
		style=document.addStyle("Pattern",null);
		TargetStyleConstants.setPatternUnderline(style,true);
		
		// The "highlight" style is looked up by name in highlightWord, so the two names must stay
		// in step.
		Style sstyle=sourceTextPane.addStyle("highlight",null);
		StyleConstants.setBackground(sstyle,termcolor);
		
		sourceTextPane.setMargin(new Insets(16,16,16,16));

		// Records the pane as topui's focused text component each time it gains focus.
		sourceTextPane.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				topui.setFocusedTextComponent((JTextComponent)e.getComponent());
			}
		});

		sourceTextPane.addMouseListener(new MouseAdapter(){
							
			public void mouseClicked(MouseEvent me) {
				
				String sel=sourceTextPane.getSelectedText();

				if(sel!=null){
					if(me.getButton() == MouseEvent.BUTTON3){
						int mod=me.getModifiers();
						// shift + right click adds the selection to the glossary
						if(mod==(InputEvent.SHIFT_MASK + InputEvent.BUTTON3_MASK)){
							WorkflowView wv=topui.getWorkflowView();
							wv.addEntryToGlossary();	
						}
					}
				}
			}
			
			public void mousePressed(MouseEvent evt){
				if (evt.isPopupTrigger()){
					
				}
			}
			
			// Runs each time a mouse button is released over a selection. It clears the AI
			// selection, may widen the selection to whole words, removes markup with parseTags,
			// and then passes the text to AI translation, speech and automatic recording according
			// to preferences.
			public void mouseReleased(MouseEvent evt){
				String sel=sourceTextPane.getSelectedText();
				
				if(sel!=null){			
					ResourceView rview=topui.getResourceView();
					rview.clearAISelection();
					int mod=evt.getModifiersEx();

					int cc=evt.getClickCount();
					
					// extend a partial selection to whole words unless alt is held
					if((mod&InputEvent.ALT_DOWN_MASK)!= InputEvent.ALT_DOWN_MASK && cc<2 && AppPreferences.smartSelection && evt.getButton()==MouseEvent.BUTTON1  && !AppPreferences.noWordSeparatorSourceLanguage){
						try{
							int spos=Utilities.getWordStart(sourceTextPane,sourceTextPane.getSelectionStart());
							int epos=Utilities.getWordEnd(sourceTextPane,sourceTextPane.getSelectionEnd()-1);
							sourceTextPane.setSelectionStart(spos);
							sourceTextPane.setSelectionEnd(epos);
							sel=sourceTextPane.getSelectedText();
						} catch (BadLocationException ex){
							ex.printStackTrace();
						}
					}
					
					sel=XMLHelper.parseTags(sel);	
					
					// The selection is sent to AI translation only when chatGPTAction is 2, and
					// spoken only when speakTTS is 2.
					if(AppPreferences.chatGPTAction==2){
						rview.translateAI(sel);
					}
					
					if(AppPreferences.speakTTS==2){			
						rview.speak(sel);	
					}
							
					// Turns on selection display in the target pane, which keeps its selection
					// visible while focus stays in the source pane.
					topui.getTargetPane().getCaret().setSelectionVisible(true);
					
					if(AppPreferences.selectionRecording && AppPreferences.autoSelectionRecording){
						addSelectedWord(sel,true);
					}
				}
			
				if (evt.isPopupTrigger()){
				}
			}
			
			// Each time the mouse enters the pane, topui's text areas are reset.
			public void mouseEntered(MouseEvent e){
			topui.resetTextAreas();
			}
			public void mouseExited(MouseEvent e){
			}
		});

		sourceTextPane.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e){
				e.getKeyCode();
			}	
			// Typing a space calls compoundEditBreak. Any other character calls compoundEditEnd,
			// with the flag true only for source languages without word separators. Either way the
			// Shift counter starts over.
			public void keyTyped(KeyEvent e){
				
				shiftDown=0;
				char c=e.getKeyChar();
				boolean space=Character.isSpaceChar(c);
				if(space){
					undoHandler.compoundEditBreak(true);			
				} else {	
					if(!AppPreferences.noWordSeparatorSourceLanguage)
						undoHandler.compoundEditEnd(false);
					else
						undoHandler.compoundEditEnd(true);
				}
				
				sourceTextPane.repaint();
			
			}
			public void keyReleased(KeyEvent e){
				int i=e.getKeyCode();
				if(i==KeyEvent.VK_SHIFT)
					shiftDown++;
				else
					shiftDown=0;
			}
		});

		protectedDoc=new ProtectedDocument(sourceTextPane);

		// The undo listener keeps at most 100 edits. The action names "Undo" and "Redo" tie the
		// action map entries to the key bindings below.
		undoHandler = new MyUndoListener();
		undoHandler.setLimit(100);
		document.addUndoableEditListener(undoHandler);

		sourceTextPane.getActionMap().put("Undo",new AbstractAction("Undo"){
			public void actionPerformed(ActionEvent evt){
				undoHandler.undoAction();
			}
		});
		
		sourceTextPane.getActionMap().put("Redo",new AbstractAction("Redo"){
			public void actionPerformed(ActionEvent evt){
				undoHandler.redoAction();
			}
		});
		
		// Undo and redo are bound to Meta+Z and Meta+Y when operatingSystem is 1, and to Ctrl+Z
		// and Ctrl+Y otherwise.
		if(AppPreferences.operatingSystem==1){		
			sourceTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,InputEvent.META_DOWN_MASK),"Undo");
			sourceTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y,InputEvent.META_DOWN_MASK),"Redo");
		} else {
			sourceTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,InputEvent.CTRL_DOWN_MASK),"Undo");
			sourceTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y,InputEvent.CTRL_DOWN_MASK),"Redo");
		}

		jscroll=new JScrollPane(sourceTextPane);
		jscroll.setOpaque(false);
		jscroll.setBorder(new EmptyBorder(0,0,0,0));
		jscroll.setViewportBorder(new EmptyBorder(0,0,0,0));
		
		// In grid mode the viewport and pane are made fully transparent so that the panel's grid
		// shows behind the text.
		if(AppPreferences.backGrid){
			jscroll.getViewport().setOpaque(false);
			sourceTextPane.setBackground(new Color(0,0,0,0));
			sourceTextPane.setOpaque(false);
		}
		
		// A background image is used only in opaque mode and only when its file exists. The pane
		// is already inside jscroll's viewport at this point, so its grandparent is jscroll, whose
		// viewport is swapped for a watermark viewport showing the image.
		if(AppPreferences.alpha==-1 && AppPreferences.tBackgroundIm2.length()>0){
			File file=new File(AppPreferences.tBackgroundIm2);
			if(file.exists()){ 
				
				JViewport vp=(JViewport)sourceTextPane.getParent();
				JScrollPane scroll=(JScrollPane)vp.getParent();
				ScrollPaneWatermark viewport= new ScrollPaneWatermark();
			
				try{						
					URL url=file.toURI().toURL();		
					viewport.setView(sourceTextPane);
					viewport.setOpaque(false);
					scroll.setViewport(viewport);
					topui.setBackgroudImage(url,viewport);
					
				} catch(MalformedURLException ex){
					ex.printStackTrace();
				}
			}	
		}
		
		add(jscroll,BorderLayout.CENTER);	
	}
	MyUndoListener getUndoHandler() {
		return undoHandler;
	}
	
	/**
	 * Records a selection under its trimmed text. If no recording popup exists yet, recording is
	 * started first, which also makes a new, empty map. With context true, the entry stores the
	 * whole source text and the target pane's selection, or the whole target text when nothing is
	 * selected there. With context false, both values stay null. Recording the same trimmed text
	 * again replaces its values but keeps its place in the LinkedHashMap. The button label then
	 * shows the entry count, for example "3" after three distinct selections.
	 */
	public void addSelectedWord(String sel,boolean context){	
		if(pop==null)
			startWordRecording();
		
		String[] values=new String[2];
		if(context){
			String t1=sourceTextPane.getText();
			JTextPane tpane=topui.getTargetPane();
			String t2=tpane.getSelectedText();
			if(t2==null)
				t2=tpane.getText();
			values[0]=t1;
			values[1]=t2;
		}
		
		if(itemsMap!=null)
			itemsMap.put(sel.trim(),values);
		
		if(itemsMap!=null && itemsMap.size()>0){
			int i=itemsMap.size();
			buttonSelectedWords.setText(Integer.toString(i));
		}
	}
	public LinkedHashMap getHistoryMap(){
		return itemsMap;
	}
	/**
	 * Creates the Prompter on first use and registers its key listener only then; later calls just
	 * rebuild its cue words.
	 */
	public void updatePrompter(){
		
		if(prompter!=null){
			prompter.makeCueWords();		
		}	
		else {
			prompter=new Prompter(topui);
			prompter.setKeyListener();
			prompter.makeCueWords();
		}
	}
	/**
	 * Unregisters the key listener and drops the Prompter, so the next updatePrompter builds a new
	 * one.
	 */
	public void removePrompter(){
		if(prompter!=null){
			prompter.removeKeyListener();
			prompter=null;
		}
	}
	public Prompter getPrompter(){
		return prompter;
	}
	/**
	 * False when no Prompter exists; otherwise whether its popup is visible.
	 */
	boolean isPrompterActive(){
		if(prompter==null) return false;
		return prompter.isPopUpVisible();
	}
	/**
	 * Applies the "highlight" style to every case-insensitive match of word, merging it with
	 * existing attributes rather than replacing them. The word is compiled as a regular
	 * expression, and nothing is done when the text is not longer than the word. Any exception,
	 * such as a PatternSyntaxException, ends the pass silently; matches already styled stay
	 * styled. The work runs later on the event thread.
	 */
	public void highlightWord(String word){

		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				try{	
					StyledDocument doc=sourceTextPane.getStyledDocument();
					String text=doc.getText(0,doc.getLength());
					if(text.length()>word.length()){
						Pattern p=Pattern.compile(word,Pattern.CASE_INSENSITIVE);
						Matcher ma=p.matcher(text);
						while(ma.find()){
							int s=ma.start();
							int e=ma.end();

							doc.setCharacterAttributes(s,e-s,sourceTextPane.getStyle("highlight"),false);
						}
					}
				} catch (Exception e) {}
			}
		});
	}
	
	public JScrollPane getScrollPane() {
		
		return jscroll;
	}
	JTextPane getSourceArea() {
		return sourceTextPane;
	}
	/**
	 * The popup empties itself whenever it closes or is cancelled, so showSelectionPopUp must
	 * refill it each time before showing it.
	 */
	private void setPopup() {

		pop = new JPopupMenu();
		
		pop.addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				pop.removeAll();
			}
			public void popupMenuCanceled(PopupMenuEvent e) {
				pop.removeAll();
			}
		});
	}
	
	/**
	 * Fills and shows the recording popup at (xx, yy) over comp. If either coordinate is -1, the
	 * caret's position in the source pane is used instead. When recording is off (pop is null),
	 * recording is started and nothing is shown. Exceptions are printed and the popup is not
	 * shown.
	 */
	public void showSelectionPopUp(Component comp,int xx,int yy) {	
		
		if(pop==null){
			startWordRecording();
			return;
		}
	
		try{
			int pos=sourceTextPane.getCaretPosition();
			int x,y;
			if(xx!=-1 && yy!=-1){
				x=xx;
				y=yy;
			} else {
				Rectangle2D rec=sourceTextPane.modelToView2D(pos);
				x=(int)rec.getX();
				y=(int)rec.getY();
			}
			JMenu more=null;
			int no=0;
			Font f=sourceTextPane.getFont();
			float fs=14f;

			if(itemsMap!=null){
				
				JMenuItem itemTranslate=new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("TRANSLATE")){
					public void actionPerformed(ActionEvent a){
						translateSelectedWords();
					}
				});
				pop.add(itemTranslate);
				
				JMenu actionMenu=new JMenu(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("ACTION"));
				pop.add(actionMenu);
				
				JMenuItem itemClear=new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CLEAR")){
					public void actionPerformed(ActionEvent a){
						clearSelectionMap();
					}
				});
				actionMenu.add(itemClear);

				JMenuItem itemFinish=new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("LIST")){
					public void actionPerformed(ActionEvent a){
						listSelections();
					}
				});			
				actionMenu.add(itemFinish);

				JMenuItem itemClose=new JMenuItem(new AbstractAction(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("STOP")){
					public void actionPerformed(ActionEvent a){
						stopSelectionRecording();
					}
				});			
				actionMenu.add(itemClose);

				actionMenu.addSeparator();
				
				JCheckBoxMenuItem autoRecordMenu=new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("AUTOMATIC SELECTION RECORDING"));	
				autoRecordMenu.setSelected(AppPreferences.autoSelectionRecording);
				autoRecordMenu.addItemListener(new ItemListener(){
					public void itemStateChanged(ItemEvent e){	
						if(e.getStateChange()==ItemEvent.SELECTED)
							AppPreferences.autoSelectionRecording=true;
						else
							AppPreferences.autoSelectionRecording=false;	
					}
				});
				actionMenu.add(autoRecordMenu);

				JCheckBoxMenuItem contextRecordMenu=new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CT-L1 LINGUIST SELECTION CONTEXT"));	
				contextRecordMenu.setSelected(AppPreferences.selectionRecordingContext);
				contextRecordMenu.addItemListener(new ItemListener(){
					public void itemStateChanged(ItemEvent e){	
						if(e.getStateChange()==ItemEvent.SELECTED)
							AppPreferences.selectionRecordingContext=true;
						else
							AppPreferences.selectionRecordingContext=false;	
					}
				});
				actionMenu.add(contextRecordMenu);
				
				if(!itemsMap.isEmpty())
					pop.addSeparator();
				
				Set set = itemsMap.keySet();
				Iterator it=set.iterator();
				
				// Every 30 entries a new "MORE..." submenu is inserted at the top, followed by a
				// separator, and later entries go into it. The first one goes in the popup; each
				// later one is nested inside the previous one. For example, with 70 entries,
				// entries 1–30 sit in the popup, 31–60 in the first submenu and 61–70 in a submenu
				// nested inside it.
				while(it.hasNext()){
					// every 30 entries the rest goes into a nested "more" submenu
					if(no==30){
						if(more==null){
							more=new JMenu(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("MORE..."));
							more.setFont(f.deriveFont(fs));
							pop.add(more,0);
							pop.add(new JPopupMenu.Separator(),1);
						} else{
							JMenu more2=new JMenu(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("MORE..."));
							more2.setFont(f.deriveFont(fs));
							more.add(more2,0);
							more.add(new JPopupMenu.Separator(),1);
							more=more2;
						}							
						no=0;
					}
					no++;
					String key=it.next().toString();

					String[] values=(String[])itemsMap.get(key);
					
					String value1=values[0];
					String value2=values[1];
					// An entry recorded with context becomes a submenu named by its key, holding
					// the source text and, if present, the target text. Clicking either item
					// removes the entry. An entry without context becomes a single item that
					// removes it.
					if(value1!=null){
					
						JMenu menu=new JMenu();
						JMenuItem item7=new JMenuItem(new AbstractAction(value1){
							public void actionPerformed(ActionEvent a){		
								String com=a.getActionCommand();

								try{
									itemsMap.remove(com);

									if(itemsMap.size()>0){				
										int i=itemsMap.size();
										buttonSelectedWords.setText(Integer.toString(i));
									} else
										buttonSelectedWords.setText("");
								} catch(Exception ex){
									ex.printStackTrace();
								}
							}
						});
	
						FontIcon ficon=FontIcon.of(MaterialDesign.MDI_CLOSE,item7.getFont().getSize(),item7.getForeground());
						item7.setIcon(ficon);
						
						JMenuItem item21=new JMenuItem(new AbstractAction(value2){
							public void actionPerformed(ActionEvent a){		
								String com=a.getActionCommand();
								try{
									itemsMap.remove(com);
									
									if(itemsMap.size()>0){				
										int i=itemsMap.size();
										buttonSelectedWords.setText(Integer.toString(i));
									} else
										buttonSelectedWords.setText("");
								} catch(Exception ex){
									ex.printStackTrace();
								}
							}
						});
						
						ficon=FontIcon.of(MaterialDesign.MDI_CLOSE,item21.getFont().getSize(),item21.getForeground());
						item21.setIcon(ficon);
						
						int max=100;
						// The action command holds the full, untruncated key, so removal still
						// finds the entry after the label is shortened below.
						item7.setActionCommand(key);
						item7.setFont(f.deriveFont(fs));

						item21.setActionCommand(key);
						item21.setFont(f.deriveFont(fs));
							
						value1=value1.replaceAll("\n"," ");
						StringBuffer sb=new StringBuffer();
							 
						// Wraps each occurrence of the key in <u>…</u> and escapes the text
						// around it, resuming the search just after the occurrence. For example,
						// with source "a cat sat" and key "cat" the label becomes "a <u>cat</u>
						// sat", and the next search starts at 5 in the source text.
						int last=0;
						for(int ind=value1.indexOf(key);ind!=-1 && key.length()>0;ind=value1.indexOf(key,last)){
							sb.append(escapeHTML(value1.substring(last,ind))).append("<u>").append(escapeHTML(key)).append("</u>");
							last=ind+key.length();
						}
						sb.append(escapeHTML(value1.substring(last)));
							
						item7.setText("<html><body width=500>" + sb.toString() + "</body></html>");
						menu.add(item7);
					
						if(value2!=null && value2.length()>0){
							value2=value2.replaceAll("\n"," ");
							item21.setText("<html><body width=500>" + escapeHTML(value2) + "</body></html>");
							menu.addSeparator();
							menu.add(item21);
						}
							
						// Labels longer than 100 characters are cut to 100 and followed by "...",
						// and newlines become spaces so that each label stays on one line.
						if(key.length()>max)
							key=key.substring(0,max)+"...";
					
						key=key.replaceAll("\n"," ");
						menu.setText(key);
							
						menu.setFont(f.deriveFont(fs));
						if(more!=null)
							more.add(menu);
						else
							pop.add(menu);
					}
					else {
						JMenuItem item7=new JMenuItem(new AbstractAction(key){
								public void actionPerformed(ActionEvent a){		
									String com=a.getActionCommand();
									
									try
									{
										itemsMap.remove(com);
										if(itemsMap.size()>0){				
											int i=itemsMap.size();
											buttonSelectedWords.setText(Integer.toString(i));
										} else
											buttonSelectedWords.setText("");
									} catch(Exception ex){
										ex.printStackTrace();
									}
								}
							});

						FontIcon ficon=FontIcon.of(MaterialDesign.MDI_CLOSE,item7.getFont().getSize(),item7.getForeground());
						item7.setIcon(ficon);
						
						int max=100;
						item7.setActionCommand(key);
						item7.setFont(f.deriveFont(fs));

						if(key.length()>max)
							key=key.substring(0,max)+"...";
					
						key=key.replaceAll("\n"," ");
						item7.setText(key);
							
						item7.setFont(f.deriveFont(fs));
						if(more!=null)
							more.add(item7);
						else
							pop.add(item7);
					}
				}
			}
	
			if(pop.getComponentCount()>0){
				pop.show(comp,x,y);
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Hands the range from to to, in document offsets, to the ProtectedDocument that wraps this
	 * pane.
	 */
	public void protectTags(int from,int to)
	{
		protectedDoc.protect(from,to);
	}

	private static String escapeHTML(String s){
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}

	public void resetTagProtection(){
		protectedDoc.reset();
	}

	/**
	 * Grows the source font by one point and stores the new size in sfontsize. For example, 14
	 * becomes 15. minusFont does the reverse and has no lower bound in this code.
	 */
	public void plusFont() {
		
		if(sourceTextPane!=null){
			Font font=sourceTextPane.getFont();
			float size=font.getSize()+1;
			font=font.deriveFont(size);
			sourceTextPane.setFont(font);
			AppPreferences.sfontsize=(int)size;
		}
	}
	public void minusFont() {
		
		if(sourceTextPane!=null){
			Font font=sourceTextPane.getFont();
			float size=font.getSize()-1;
			font=font.deriveFont(size);
			sourceTextPane.setFont(font);
			AppPreferences.sfontsize=(int)size;
		}
	}
	
	/**
	 * Starts recording with a new, empty map and a new popup, so any earlier entries are dropped.
	 * If the button is already a child of the bar, Container.add moves it to the end instead of
	 * adding it twice.
	 */
	public void startWordRecording(){
		itemsMap=new LinkedHashMap(100);
		setPopup();
		if(!buttonSelectedWords.isShowing()){
			bar.add(buttonSelectedWords);
			bar.revalidate();
			bar.repaint();		
		}
		AppPreferences.selectionRecording=true;
	}
	
	/**
	 * Must be called only while recording, since itemsMap is cleared without a null check. It
	 * nulls both the map and the popup, which turns recording off for addSelectedWord and
	 * showSelectionPopUp.
	 */
	public void stopSelectionRecording(){
		AppPreferences.selectionRecording=false;
		itemsMap.clear();
		itemsMap=null;
		pop=null;
		buttonSelectedWords.setText("");
		bar.remove(buttonSelectedWords);
		bar.revalidate();
		bar.repaint();	
	}
	
	/**
	 * Appends the recorded keys, one per line, to the selections text document, creating that
	 * document on first use, then empties the list. Context values are not written. Errors on
	 * insert are ignored.
	 */
	public void listSelections(){
		if(itemsMap!=null && itemsMap.size()>0){
			StringBuffer entries=new StringBuffer();
			Set eset=itemsMap.keySet();
			Iterator i=eset.iterator();
			while(i.hasNext()){
				entries.append((String)i.next());
				entries.append("\n");
			}
			itemsMap.clear();
			buttonSelectedWords.setText("");
			
			Document doc=null;
			
			if(selectedWordsEditor!=null)
				doc=selectedWordsEditor.getDocument();
			
			if(doc==null){
				ResourceView rv=topui.getResourceView();
				selectedWordsEditor=rv.newTextDocument(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("SELECTIONS"));
				doc=selectedWordsEditor.getDocument();	
			}
			
			try{
				doc.insertString(doc.getLength(),entries.toString(),null);
			}catch(Exception e){}
		}
	}
	
	/**
	 * Returns the recorded keys joined one per line, each followed by a newline, and empties the
	 * list. Context values are not included. Returns null when recording is off or the list is
	 * empty.
	 */
	public String getRecordedSelectionContext(){
		if(itemsMap!=null && itemsMap.size()>0){
			StringBuffer entries=new StringBuffer();
			Set eset=itemsMap.keySet();
			Iterator i=eset.iterator();
			while(i.hasNext()){
				entries.append((String)i.next());
				entries.append("\n");
			}
			itemsMap.clear();
			buttonSelectedWords.setText("");
			return entries.toString();
		}
		return null;
	}
	
	private void clearSelectionMap(){
		if(itemsMap!=null){
			itemsMap.clear();
			buttonSelectedWords.setText("");
		}
	}
	
	/**
	 * Joins the keys with ", " (for example "cat" and "dog" become "cat, dog"), empties the list
	 * and sends the joined text to AI translation.
	 */
	private void translateSelectedWords(){
		if(itemsMap!=null && itemsMap.size()>0){
			StringBuffer entries=new StringBuffer();
			Set eset=itemsMap.keySet();
			Iterator i=eset.iterator();
			
			while(i.hasNext()){
				if(entries.length()>0)
					entries.append(", ");
				entries.append((String)i.next());
			}
			itemsMap.clear();
			buttonSelectedWords.setText("");
			String q=entries.toString();
			topui.getResourceView().translateAI(q);
		}
	}
	/**
	 * Acts only when the locale's text direction differs from the pane's current one. It stores
	 * whether the source is right-to-left and applies the orientation from the pane's grandparent,
	 * the scroll pane, down through all its children.
	 */
	public void setTextComponentOrientation(Locale loc){
		ComponentOrientation o=ComponentOrientation.getOrientation(loc);
		ComponentOrientation co=sourceTextPane.getComponentOrientation();
		
		if(o.isLeftToRight()!=co.isLeftToRight()){
			AppPreferences.RTLSource=!o.isLeftToRight();
			sourceTextPane.getParent().getParent().applyComponentOrientation(o);
			revalidate();
			repaint();
		}	
	}

}
