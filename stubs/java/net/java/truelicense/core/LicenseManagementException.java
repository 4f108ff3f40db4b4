/*
 * Stand-in for TrueLicense's net.java.truelicense.core.LicenseManagementException (not served):
 * the refusal thrown by the stand-in licence manager.
 */
package net.java.truelicense.core;

public class LicenseManagementException extends Exception {

    public LicenseManagementException(String message) {
        super(message);
    }
}
