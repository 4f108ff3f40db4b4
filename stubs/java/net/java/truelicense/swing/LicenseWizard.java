/*
 * Stand-in for TrueLicense's net.java.truelicense.swing.LicenseWizard (not served), the dialog
 * that imports a licence file. The stand-in manager installs none, so it only says so.
 */
package net.java.truelicense.swing;

import java.awt.Window;
import javax.swing.JOptionPane;

import net.java.truelicense.core.LicenseConsumerManager;

public class LicenseWizard {
    private final Window parent;

    public LicenseWizard(LicenseConsumerManager manager, Window parent) {
        this.parent = parent;
    }

    public void showModalDialog() {
        JOptionPane.showMessageDialog(parent, "No license file can be imported.",
            "License", JOptionPane.WARNING_MESSAGE);
    }
}
