package net.java.truelicense.core;

public class LicenseConsumerManager {
    public void uninstall() throws LicenseManagementException {}
    public void verify() throws LicenseManagementException {}
    public net.java.truelicense.core.License view() throws LicenseManagementException { return null; }
}
