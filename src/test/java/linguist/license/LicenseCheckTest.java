package linguist.license;

import static org.junit.jupiter.api.Assertions.*;

import linguist.AppPreferences;
import linguist.License;
import org.junit.jupiter.api.Test;

/**
 * The shop's server (a reserved .example name) can't be reached here: both activation checks
 * refuse and leave the licence unactivated; the licence-file check refuses with the stand-in.
 */
class LicenseCheckTest {

    @Test
    void evaluationCheckRefuses() {
        AppPreferences.licenseActivation = 0;
        assertEquals(-1, LicenseActivation.connectToWooCommerceProduct(103));
        assertNotNull(LicenseActivation.getWPConnectionError());
        assertTrue(AppPreferences.licenseActivation < 1);
    }

    @Test
    void orderCheckRefuses() {
        AppPreferences.licenseActivation = 0;
        assertEquals(-1, LicenseActivation.connectToWooCommerceOrders(1000, "user@mail.example"));
        assertTrue(AppPreferences.licenseActivation < 1);
    }

    @Test
    void licenseFileRefused() {
        AppPreferences.lastLicenseCheckResult = "trial";
        assertFalse(License.validateLicense());
        assertEquals("trial", AppPreferences.lastLicenseCheckResult);
    }
}
