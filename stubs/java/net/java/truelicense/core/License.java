/*
 * Stand-in for TrueLicense's net.java.truelicense.core.License (not served): the licence object
 * LicenseConsumerManager.view() would return, with only the members linguist.License reads. The
 * stand-in manager always refuses, so none is ever made.
 */
package net.java.truelicense.core;

import java.util.Date;
import javax.security.auth.x500.X500Principal;

public class License {
    private X500Principal holder;
    private String info;
    private Date notAfter;

    public X500Principal getHolder() { return holder; }
    public String getInfo() { return info; }
    public Date getNotAfter() { return notAfter; }
}
