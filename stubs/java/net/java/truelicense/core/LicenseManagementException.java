package net.java.truelicense.core;

public class LicenseManagementException extends Exception {

}
