/*
 * Adds a Polly text-to-speech tab to the main view and speaks text through AmazonTTSAPI.
 * setMainView must run first: it builds the panel with the voice list, the engine choice and the
 * stop checkbox, and creates the fields that connectToService, talk and closeResource use.
 * connectToService fetches voice names on a SwingWorker and fills the combo box in done(). talk
 * synthesizes speech on a worker too and shows any error in the status label. Every choice is
 * written straight into AppPreferences static fields, which the API object reads on each call.
 */
package linguist.web;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import linguist.AppPreferences;
import linguist.DefaultResource;
import linguist.MainView;
import linguist.Options;
import linguist.TabView;
import linguist.ui.GridPanel;
import linguist.ui.UITools;

public class AmazonTTS extends DefaultResource {

	private String resourceName = "Polly";

	/**
	 * One API object serves every call, so its Polly client and player carry over from one request
	 * to the next.
	 */
	private AmazonTTSAPI api;
	private MainView topui;
	private TabView tview;
	private GridPanel mainPanel;
	private JComboBox voicesBox;
	private JLabel statusLabel;
	/**
	 * Voice names in the order the service returned them. AppPreferences.amazonPollyVoice is an
	 * index into this array, not into the sorted combo box. The background thread writes it and
	 * the event thread reads it.
	 */
	private String[] voices;
	
	int count = 0;
	
	public AmazonTTS() {
		api = new AmazonTTSAPI();
	}
	
	@Override
	public void setMainView(MainView tui) {
		
		this.topui = tui;
		this.tview = tui.getTabView();
	    mainPanel = new GridPanel();
	    mainPanel.setLayout(new BorderLayout());
	    mainPanel.setOpaque(false);
	    
		statusLabel = new JLabel(""); //$NON-NLS-1$
		statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		statusLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
	    
	    JPanel optionsPanel = new JPanel();
	    // An alpha of -1 makes the options panel opaque; any other value leaves it transparent so
	    // the grid panel behind it shows through.
	    if(AppPreferences.alpha != -1)
	    	optionsPanel.setOpaque(false);
	    else optionsPanel.setOpaque(true);
	    if(AppPreferences.tbackground2 != 0)
	    	optionsPanel.setBackground(tui.getMainPanelBackgroundColor());
	    optionsPanel.setBorder(BorderFactory.createEmptyBorder(24, 32, 24, 24));

	    optionsPanel.setLayout(new SpringLayout());

	    String s = ResourceBundle.getBundle( "linguist/Bundle", AppPreferences.getUserLocale()).getString("VOICE");
	    JLabel l = new JLabel(s+":"); //$NON-NLS-1$
	    l.setForeground(new Color(AppPreferences.toolBarsForeground));
	    voicesBox = new JComboBox();
	    voicesBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// done() disables the box while it refills it, so the SELECTED events raised by
				// addItem do not overwrite the stored voice. The loop maps the chosen display name
				// back to its position in the unsorted voices array.
				if (voicesBox.isEnabled() && e.getStateChange() == ItemEvent.SELECTED) {
					String s = (String) e.getItem();
					if (voices != null) {
						for(int i=0; i<voices.length; i++) {
							String voice = voices[i];
							// If two entries had equal text, the later index would be kept.
							if( s.equals(voice))
								AppPreferences.amazonPollyVoice = i;
						}
					}
				}
			}
		});
	    
	    String s1 = ResourceBundle.getBundle( "linguist/Bundle", AppPreferences.getUserLocale()).getString("ENGINE");
	    JLabel l1 = new JLabel(s1+":"); //$NON-NLS-1$
	    l1.setForeground(new Color(AppPreferences.toolBarsForeground));
	    
	    String[] values = new String[] {"Standard", "Neural"};
	    JComboBox engineBox = new JComboBox(values); 
	    // The saved engine is selected before the listener is added, so building the panel does
	    // not trigger a reconnect.
	    engineBox.setSelectedIndex(AppPreferences.amazonPollyEngine);
	    engineBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					String s = (String) e.getItem();
					// Changing the engine resets the stored voice to a fixed index and reloads the
					// list, because each engine has its own voice list and the old index would
					// point into a different one.
					if (s.equals("Neural")) {
						AppPreferences.amazonPollyEngine = 1;
						AppPreferences.amazonPollyVoice = 13;
					} else {
						AppPreferences.amazonPollyEngine = 0;
						AppPreferences.amazonPollyVoice = 26;
					}
					connectToService();
				}
			}
		});
	    
	    String s2 = ResourceBundle.getBundle( "linguist/Bundle", AppPreferences.getUserLocale()).getString("STOP");
	    JCheckBox jcb = new JCheckBox(s2);
	    jcb.setOpaque(false);
	    jcb.setForeground(new Color(AppPreferences.toolBarsForeground));
	    jcb.setSelected(AppPreferences.ttsPollyStopped);
	    jcb.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					AppPreferences.ttsPollyStopped = true;
				} else if(e.getStateChange() == ItemEvent.DESELECTED) {
					AppPreferences.ttsPollyStopped = false;
				}
			}
		});
	    
	    optionsPanel.add(l);
	    optionsPanel.add(voicesBox);
	    optionsPanel.add(l1);
	    optionsPanel.add(engineBox);
	    optionsPanel.add( new JLabel() );
	    optionsPanel.add(jcb);
	    
	    // Three rows of label and control; the empty label fills the first cell of the checkbox
	    // row.
	    UITools.makeCompactGrid(optionsPanel, 3, 2, 0, 0, 10, 5);
	    
	    mainPanel.add(optionsPanel, BorderLayout.NORTH);
	    mainPanel.add(statusLabel, BorderLayout.CENTER);

	    // The tab is registered under resourceName, and closeResource removes it by the same name.
	    tview.addTab(this, resourceName, mainPanel);
		
	}
	
	public void setOptions(Options frame) {
		AmazonTTSOptions dlg = new AmazonTTSOptions(frame, this, resourceName);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = frame.getSize();
		Point loc = frame.getLocationOnScreen();
		// Centers the dialog over the options frame. For example, a frame 800 wide at x=100 and a
		// dialog 400 wide give x = 200 + 100 = 300. The dialog is modal, so setVisible blocks
		// until it closes.
		dlg.setLocation(
				(frmSize.width - dlgSize.width) / 2 + loc.x,
				(frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setVisible(true);
	}

	public void connectToService() {
		
		// Clears the box at once on the event thread. It stays empty until the worker finishes.
		voicesBox.removeAllItems();
		
		SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
			String exception = null;
            @Override
            public String doInBackground() {
            	try {
            		// If getVoices throws, voices is cleared and the message is stored.
            		voices = api.getVoices();
            	} catch (Exception ex) {
            		voices = null;
            		exception = ex.getMessage();
            	}
                return null;
            }
            @Override
            protected void done() {
            	// The error text is shown only when no voice list was fetched.
            	if (voices != null && voices.length > 0) {

            		// Sorting a copy keeps voices in service order, so the stored indexes still
            		// match the service's list.
            		String[] sortedVoices = Arrays.copyOf(voices, voices.length);
            		Arrays.sort(sortedVoices);
            		
                	voicesBox.setEnabled(false);
                	for(int i=0; i<sortedVoices.length; i++) {
                		String voice = sortedVoices[i];
                		voicesBox.addItem(voice);
                	}
                	voicesBox.setEnabled(true);
                	// Restores the stored voice by index into the unsorted list, then selects its
                	// name in the sorted box. For example, index 3 picks voices[3] wherever that
                	// name sorts. Because the box is enabled again, this selection fires the
                	// listener, which writes back the same index. An index past the end leaves the
                	// first item selected.
                	if (AppPreferences.amazonPollyVoice < voices.length) {
                		String s = voices[AppPreferences.amazonPollyVoice];
                		voicesBox.setSelectedItem(s);
                	}
                	statusLabel.setText(""); //$NON-NLS-1$
                	
                } else if (exception != null) {
                	statusLabel.setText(exception);
                }
            }
		};
		worker.execute();
	}

	/**
	 * doInBackground holds the worker for the whole api.talk call, so done() runs only after
	 * synthesis and playback return or fail.
	 */
	public void talk(final String text) {
		
		SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
			String exception = null;
            @Override
            public String doInBackground() {
            	try {
            		api.talk(text, AppPreferences.amazonPollyVoice);
            		count++;
            	} catch (Exception ex) {
            		exception = ex.getMessage();
            	}
                return null;
            }
            @Override
            protected void done() {
            	if (exception != null) {
            		statusLabel.setText(exception);
                } else if  (voices == null) {
                	// A successful talk with no voice list loaded yet triggers loading the list,
                	// so the combo box gets filled.
                	connectToService();
                } else statusLabel.setText(""); //$NON-NLS-1$
            }
		};
		worker.execute();
	}
	
	@Override
	public void closeResource() {
		// Clears this service in the resource view, then removes the tab by the name used in
		// setMainView.
		topui.getResourceView().setAmazonTTSService(-1);
		tview.removeTab(resourceName);
	}
}
