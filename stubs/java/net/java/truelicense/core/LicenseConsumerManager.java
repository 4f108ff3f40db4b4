/*
 * Stand-in for TrueLicense's net.java.truelicense.core.LicenseConsumerManager (not served), with
 * only the members linguist.License calls. No licence is ever installed, so every call refuses.
 */
package net.java.truelicense.core;

public class LicenseConsumerManager {

    private static final String REFUSED = "No license file is installed.";

    public void uninstall() throws LicenseManagementException {
        throw new LicenseManagementException(REFUSED);
    }

    public void verify() throws LicenseManagementException {
        throw new LicenseManagementException(REFUSED);
    }

    public License view() throws LicenseManagementException {
        throw new LicenseManagementException(REFUSED);
    }
}
