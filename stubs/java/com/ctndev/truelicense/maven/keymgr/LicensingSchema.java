package com.ctndev.truelicense.maven.keymgr;

public class LicensingSchema {
    public static net.java.truelicense.core.LicenseConsumerManager manager() { return null; }
}
