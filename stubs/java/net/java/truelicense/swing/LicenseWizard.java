package net.java.truelicense.swing;

public class LicenseWizard {
    public LicenseWizard(net.java.truelicense.core.LicenseConsumerManager a0, java.awt.Window a1) {}
    public void showModalDialog() {}
}
