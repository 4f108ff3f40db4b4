/*
 * Starts a file upload on a background FileUploadTask and mirrors its progress in the main view's
 * pretranslate progress bar. setMainView must be called before upload, because upload uses the
 * view for its dialogs and the bar. upload checks the URL and path, resets the bar to the 0..100
 * range and registers this object as the task's property listener. propertyChange copies each
 * progress value into the bar and removes the bar when progress reaches 100.
 */
package linguist.web;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import linguist.MainView;

public class FileUploadHTTP implements PropertyChangeListener {

	private MainView topui;
	private String documentsURL;
	private String filePath;
	private String name;
	private String tagList;
	private String fileType;
	private String token;
	private JProgressBar progressBar;
	
	public FileUploadHTTP(String url, String name, String path, String fileType, String tagList, String token) {
		this.documentsURL = url;
		this.filePath = path;
		this.name = name;
		this.fileType = fileType;
		this.tagList = tagList;
		this.filePath = filePath;
		this.token = token;
	}
	
	public void setMainView(MainView mv) {
		this.topui = mv;
	}
	
	public void upload() {
		
		// An empty URL or path stops with an error dialog before the progress bar is touched.
		if (documentsURL.equals("")) { //$NON-NLS-1$
			JOptionPane.showMessageDialog(topui, "Please enter upload URL!",   //$NON-NLS-1$
					"Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			return;
		}
		
		if (filePath.equals("")) { //$NON-NLS-1$
			JOptionPane.showMessageDialog(topui, "Please choose a file to upload!", //$NON-NLS-1$ 
					"Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			return;
		}
		
		try {
			
			File uploadFile = new File(filePath);
			
    		this.progressBar = topui.getPretranslateProgressBar();
			
			progressBar.setStringPainted(true);
			progressBar.setMinimum(0);
			progressBar.setMaximum(100);
			progressBar.setValue(0);
			
			// execute returns at once; progress reaches this object through propertyChange.
			FileUploadTask task = new FileUploadTask(documentsURL, name, uploadFile, fileType, tagList, token, false);
			task.addPropertyChangeListener(this);
			task.execute();
					
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(topui, "Error executing upload task: " + ex.getMessage(), //$NON-NLS-1$
				"Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			// If starting the task fails, the bar is removed again so it does not stay on screen.
			topui.removePretranslateProgressBar(progressBar);
    	}
    }
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		
        if ("progress" == evt.getPropertyName()) { //$NON-NLS-1$
        	int progress = (Integer) evt.getNewValue();
			progressBar.setValue(progress);
			
			// The bar is removed only when progress reaches 100.
			if (progress >= 100) {
	    		topui.removePretranslateProgressBar(progressBar);
            }
        }
	}
	
}
