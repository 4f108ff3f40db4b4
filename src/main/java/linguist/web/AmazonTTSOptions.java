/*
 * Modal dialog for editing the Polly access key, secret key and region held in AppPreferences.
 * init builds an alphabetical list of region descriptions from the SDK, maps each one back to its
 * region id, and lays out the fields and the OK/Cancel buttons. Enter and Escape are bound to
 * those buttons. OK writes the chosen region id and the trimmed keys into AppPreferences and
 * closes the dialog; Cancel, Escape and the window's close button only dispose it. A PollyClient
 * that already exists keeps its old settings until AmazonTTSAPI builds a new one.
 */
package linguist.web;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import linguist.AppPreferences;
import linguist.Options;
import linguist.ui.UITools;

import software.amazon.awssdk.regions.Region;

final class AmazonTTSOptions extends JDialog implements ActionListener {
	
	private JComboBox regionsBox;
	private JTextField keyField = null;
	private JTextField secretKeyField = null;
	private JButton okButton, cancelButton;
	/**
	 * Maps region description to region id. TreeMap keeps the descriptions sorted, so the box
	 * lists them alphabetically. If two regions shared a description, only the last id would be
	 * kept.
	 */
	private TreeMap<String, String> regionsMap;
	
	AmazonTTSOptions(Options parent, AmazonTTS tts, String title) {
		// The true flag makes the dialog modal, so setVisible in AmazonTTS.setOptions blocks until
		// dispose.
		super(parent, title, true);

		setResizable(false);
		setLayout(new BorderLayout());

		// Enables window events so processWindowEvent receives the closing event.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			init();
			pack();
		} catch(Exception ex) { 
			ex.printStackTrace(); 
		}
	}
	
	private void init() throws Exception {

		regionsMap = new TreeMap<>();
		List<Region> regions = Region.regions();
		int j = 0;
		String selectedRegion = null;
		// Only non-global regions with a description are listed
		for (int i=0; i<regions.size(); i++) {
			Region reg = regions.get(i);
			// Global regions and regions without a description are left out of the list.
			if (!reg.isGlobalRegion()) {
				String des = reg.metadata().description();
				if (des != null) {
					
					String id = reg.id();
					regionsMap.put(des, id);
					
					// Remembers the description of the saved region so the box opens on it. If no
					// region matches, selectedRegion stays null.
					if (id.equals(AppPreferences.amazonAPIRegion))
						selectedRegion = des;
					j++;
				}
			}
		}
		
		String[] regionsArr = new String[regionsMap.size()];
		int i = 0;
		for (String regionName : regionsMap.keySet()) {
			regionsArr[i] = regionName;
			i++;
		}
		
        JLabel keyLabel = new JLabel("API Access key:"); //$NON-NLS-1$
        keyField = new JTextField();
        // A fixed width of 600 keeps long keys readable, and the height stays the field's own. The
        // secret key field below reuses keyField's height.
        keyField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        keyField.setText(AppPreferences.amazonAPIAccessKey);
        keyField.setMargin(new Insets(0, 2, 0, 0));
        keyField.setCaretPosition(0);
        
        JLabel secretKeyLabel = new JLabel("API Secret key:"); //$NON-NLS-1$
        secretKeyField = new JTextField();
        secretKeyField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        secretKeyField.setText(AppPreferences.amazonAPISecretKey);
        secretKeyField.setMargin(new Insets(0, 2, 0, 0));
        secretKeyField.setCaretPosition(0);
        
        JLabel regionLabel = new JLabel("Region:"); //$NON-NLS-1$
        regionsBox = new JComboBox(regionsArr);
    	// If selectedRegion is null, the box has no saved choice to show, and OK keeps the stored
    	// region unless the user picks one.
    	regionsBox.setSelectedItem(selectedRegion);

        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setBorder(new EmptyBorder(5, 10, 0, 5));
        fieldsPanel.setLayout(new SpringLayout());
        fieldsPanel.setOpaque(false);
        fieldsPanel.add(keyLabel);
        fieldsPanel.add(keyField);
        fieldsPanel.add(secretKeyLabel);
        fieldsPanel.add(secretKeyField);
        fieldsPanel.add(regionLabel);
        fieldsPanel.add(regionsBox);
        
        UITools.makeCompactGrid(fieldsPanel, 3, 2, 0, 0, 10, 5);
		
        // OK and Cancel buttons
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		okButton= new JButton(ResourceBundle.getBundle( "linguist/Bundle", AppPreferences.getUserLocale()).getString("OK"));  //$NON-NLS-1$      //$NON-NLS-2$
		cancelButton = new JButton(ResourceBundle.getBundle( "linguist/Bundle", AppPreferences.getUserLocale()).getString("CANCEL")); //$NON-NLS-1$      //$NON-NLS-2$
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
        // add content
        add(fieldsPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // Enter and Escape go through doClick, so keyboard and mouse both end up in
        // actionPerformed.
        buttonPanel.getActionMap().put("ENTER", new AbstractAction("ENTER") { //$NON-NLS-1$  //$NON-NLS-2$
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		okButton.doClick();
            }
        });
        buttonPanel.getActionMap().put("ESC", new AbstractAction("ESC") { //$NON-NLS-1$  //$NON-NLS-2$
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		cancelButton.doClick();
            }
        });


        // Tie up this accelerator to Buttons.
        buttonPanel.getInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER"); //$NON-NLS-1$
        buttonPanel.getInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC"); //$NON-NLS-1$
	}
	
	@Override
	protected void processWindowEvent(WindowEvent e) {
		if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			// Closing the window goes through cancel, so the edits are dropped as with the Cancel
			// button.
			cancel();
		}
		super.processWindowEvent(e);
	}
	
	private void cancel() {
		dispose();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == cancelButton) {  // cancel
			cancel();
		} else if(e.getSource() == okButton) {  // OK 
			
			Object selected = regionsBox.getSelectedItem();
			// A null selection, or a name missing from the map, leaves the stored region
			// unchanged.
			String reg = selected != null ? selected.toString() : null;
			if (reg != null) {
				String code = regionsMap.get(reg);
				if (code != null)
					AppPreferences.amazonAPIRegion = code;
			}
			// Trimming turns whitespace-only input into an empty string, which the length checks
			// in AmazonTTSAPI then reject.
			AppPreferences.amazonAPIAccessKey = keyField.getText().trim();
			AppPreferences.amazonAPISecretKey = secretKeyField.getText().trim();
			
			cancel();
		}
	}

}
