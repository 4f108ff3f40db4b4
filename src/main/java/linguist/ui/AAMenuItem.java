/*
 * Menu item configured entirely by an Action; its UI delegate is chosen from the preferred
 * look-and-feel name each time Swing installs or reinstalls the UI.
 */
package linguist.ui;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.plaf.basic.BasicMenuItemUI;

import linguist.AppPreferences;

public class AAMenuItem extends JMenuItem{
	
	public AAMenuItem(Action a){
		this.setAction(a);
	}
	
	 public void updateUI() {
         // Use the basic menu item UI under the Windows look and feel
         if (AppPreferences.laf.equals("Windows")){
          setUI(new BasicMenuItemUI());
         }
         else{
        	 super.updateUI();
         }
     }
}
