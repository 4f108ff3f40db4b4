/*
 * Stand-in for the maker's own key manager com.ctndev.truelicense.maven.keymgr.LicensingSchema
 * (not served): hands out the stand-in licence manager, which always refuses.
 */
package com.ctndev.truelicense.maven.keymgr;

import net.java.truelicense.core.LicenseConsumerManager;

public class LicensingSchema {
    public static LicenseConsumerManager manager() {
        return new LicenseConsumerManager();
    }
}
