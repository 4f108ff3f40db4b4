/*
 * Checks the installed license through a license manager, keeps the trial/full state in
 * AppPreferences in step with the result, and shows Swing dialogs when that state changes. A
 * single-thread scheduler reruns validateLicense every hour once the class is loaded, and both
 * import wizards call it as soon as they close. lastLicenseCheckResult moves between "trial",
 * "grace" and "full", and isTrialVersion and licensePreGracePeriodWarningShown are set alongside
 * it. An expired license stays usable until notAfter plus gracePeriodDays, after which trial mode
 * returns, while a license issued for another SystemId is uninstalled.
 */
package linguist;

import com.ctndev.truelicense.maven.keymgr.LicensingSchema;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.java.truelicense.core.LicenseConsumerManager;
import net.java.truelicense.core.LicenseManagementException;
import net.java.truelicense.swing.LicenseWizard;

public final class License {
    public final static boolean allowLicenseUninstall = false;
    public final static boolean checkSystemId = true;
    /**
     * Both delays are in seconds, as they are passed with TimeUnit.SECONDS below, so the first
     * check runs one hour after class load and then every hour.
     */
    private final static long workerDelaySecondsInitial = 3600;
    private final static long workerDelaySecondsPeriodic = 3600;
    /**
     * Calendar days that getGracePeriodEnd adds to the license's notAfter date.
     */
    private final static int gracePeriodDays = 14;
    private final static LicenseConsumerManager licenseManager = LicensingSchema.manager();
    /**
     * One worker thread, so the periodic checks never run concurrently with each other.
     */
    private final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Whole days until notAfter as last computed by validateLicense; it stays 0 until that branch
     * runs and is never reset afterwards.
     */
    private static long daysUntilExpiration = 0;

    static {
        // Runs when the class is first loaded, so any first use of License starts the hourly
        // checks; the TimerTask serves here only as a Runnable.
        scheduler.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                validateLicense();
            }
        }, workerDelaySecondsInitial, workerDelaySecondsPeriodic, TimeUnit.SECONDS);
    }

    /**
     * Shows a two-button warning where only index 0, the buy button, opens buttonUri in a browser,
     * while Close (1) or closing the window (-1) does nothing; bodyText is wrapped in HTML, so it
     * may contain <br> and wraps at 400px.
     */
    private static void showBuyDialog(String title, String bodyText, String buyButtonText, String buttonUri) {
        Object[] options = {buyButtonText, "Close"};
        int click = JOptionPane.showOptionDialog(null,
            "<html><p style='width:400px;'>" + bodyText + "</p></html>",
            title,
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null,
            options,
            options[0]);
        if (click == 0) {
            try {
                URI uri = new URI(buttonUri);
                ResourceView.browse(uri);
            } catch(URISyntaxException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE,
                                                               null, ex); //this should never occur
            }
        }
    }

    private static void showJustActivatedDialog() {
        JOptionPane.showMessageDialog(null,
            "Your license file has been imported, and the Language Cracker full version has been unlocked. The restrictions on TM and glossary size have been removed.\n\nThe license file may now be moved or deleted, since it is not needed for Language Cracker to stay unlocked.\n\nPlease restart the program to launch the full version.",
            "License import successful",
            JOptionPane.WARNING_MESSAGE);
    }

    private static void showLicenseExpiredDialog() {
        showBuyDialog(
            "License file expired",
            "The license file that you most recently imported into this version of Language Cracker expired more than " +
                gracePeriodDays +
                " days ago." +
            " Therefore, the restrictions on TM and glossary size found in trial versions" +
            " of this software (1000 translation units and 500 terms, respectively)," +
            " have been reinstated.<br><br>" +
            "To remove these restrictions, you should go to translation-tools.example" +
            " to obtain a new license file, and then import that license file into this" +
            " program using the appropriate option under the About menu." +
            "<br><br>",
            "Visit your account page at translation-tools.example",
            AppPreferences.account_url);
    }

    private static void showLicenseGracePeriodStartDialog(String gracePeriodEndDateStr) {
        showBuyDialog("License file expired",
            "Your current license file has expired. To ensure ongoing, unrestricted use of this copy of Language Cracker, you should visit translation-tools.example to obtain a new license file. After you obtain the license file, you should import it into this software using the option provided under the About menu item." +
            "<br><br>If you do not obtain and import a new license file by " + gracePeriodEndDateStr + ", the restrictions on TM and glossary size that are present in trial versions of Language Cracker will be reinstated." +
            "<br><br>",
            "Visit your account page at translation-tools.example",
            AppPreferences.account_url);
    }

    /**
     * Reads notAfter again from the manager, so the date shown matches the license currently
     * installed.
     */
    private static void showUpcomingGracePeriodDialog() {
        showBuyDialog(
            "License file expires soon",
            "Your current Language Cracker license file is valid through " + License.getNotAfter().toString() + "." +
            "<br><br>After that time, you will have " + gracePeriodDays + " days to visit the translation-tools.example website to obtain a new license file, and then to import that license file into this copy of Language Cracker." +
            "<br><br>If a new license file is not imported within " + gracePeriodDays +
                " days of the expiration, the restrictions on TM and glossary size that are present in trial versions of Language Cracker will be reinstated." +
            "<br><br>",
            "Visit your account page at translation-tools.example",
            AppPreferences.account_url);
    }

    private static void showWrongSystemDialog() {
        showBuyDialog(
            "Wrong system",
            "Language Cracker license file you have imported is valid, however, the local SystemID does not" +
            " match the SystemID associated with the license file." +
            "<br><br>Language Cracker may be installed on two systems for each license purchase." +
            " You may request an additional license file" +
            "  for use on a second computer by contacting Language Cracker support.<br><br>",
            "Request license file",
            AppPreferences.contact_url);
    }

    public static void showVerifyViewLicensingOptionsDialog() {
        showBuyDialog("Valid license file",
            "Your current Language Cracker license file is valid through " + License.getNotAfter().toString() + "." +
            "<br><br>Would you still like to visit translation-tools.example to view licensing options?" +
            "<br><br>",
            "View licensing options at translation-tools.example",
            AppPreferences.purchase_url);
    }

    //returns  true if the license is currently valid,
    //even "grace period" licenses (up to 14 days past expiration) return true.
    public static boolean validateLicense() {
        // Taken once so every comparison below uses the same instant.
        Date now = new Date();

        //get results of the LicenseManager license validation check
        try {
            // A thrown LicenseManagementException sends control to the expiry handling below, and
            // returning normally means the license passed verification.
            licenseManager.verify();
        } catch(LicenseManagementException e) {

            //if the user is not on the trial software we must display notices
            //for just-expired and past-grace-period cases
            if (!AppPreferences.lastLicenseCheckResult.equals("trial")) {

                //in the case where the license is just expired then we should
                //allow full functionality until the end of the announced
                //"grace period", during which the user should have a renewed
                //license file; if the user does not renew by the end of
                //the grace period, then we allow only trial functionality
                Date notAfter = getNotAfter();
                // Example: a notAfter of noon on day D gives a gracePeriodEnd of noon on D+14, so
                // a check on D+3 falls inside the window and one on D+15 does not.
                Date gracePeriodEnd = getGracePeriodEnd();
                // Both comparisons are strict, so a failure before notAfter, or exactly at
                // notAfter or gracePeriodEnd, falls through and returns false with no dialog.
                if (now.after(notAfter) && now.before(gracePeriodEnd)) {

                    //display "just expired" grace period notice
                    //if the lastLicenseCheckResult was "full"
                    //(for example not when this check is on the
                    //worker thread and the user happened to click
                    //on the "About" item while the worker thread was
                    //checking; in that case if the worker thread is
                    //the thread that writes to the screen, it would
                    //then be subject to a timeout, etc)
                    if (AppPreferences.lastLicenseCheckResult.equals("full")) {
                        // Switching to "grace" first means later hourly checks inside the window
                        // skip the dialog but still return true.
                        AppPreferences.lastLicenseCheckResult = "grace";
                        showLicenseGracePeriodStartDialog(gracePeriodEnd.toString());
                    }
                    return true;
                }
                //the license is after the grace period end, therefore display
                //trial dialog and set to display pre-grace period warning
                //in case the program has run (but has not been restarted)
                //since the last valid license import
                else if (now.after(gracePeriodEnd)) {
                    // Resetting the warning flag lets a later valid import show the seven-day
                    // warning again.
                    AppPreferences.isTrialVersion = true;
                    AppPreferences.lastLicenseCheckResult = "trial";
                    AppPreferences.licensePreGracePeriodWarningShown = false;
                    showLicenseExpiredDialog();
                }
            }
            return false;
        } //end license validation

        //now we get into the code for the situation where the license
        //is currently in a "valid" state

        //validate the SystemID associated with the license
        if (validateSystemId()) {

            //when the license has passed validation up to this point,
            //we should check to see if the current date some number of days
            //(in this case 7) from the expiration date
            //this will be run until the program is restarted
            if (AppPreferences.lastLicenseCheckResult.equals("full")
                && !AppPreferences.licensePreGracePeriodWarningShown) {
                // Only reached when the previous result was already "full", so the first check
                // after an import leaves daysUntilExpiration unchanged.
                Date notAfter = getNotAfter();
                // Integer division truncates, so 10.5 days left gives 907200000 / 86400000 = 10,
                // and a negative result still passes the <= 7 test.
                daysUntilExpiration = (notAfter.getTime() - now.getTime()) / (1000 * 60 * 60 * 24);
                if (daysUntilExpiration <= 7) {
                    showUpcomingGracePeriodDialog();
                    // Set after the blocking dialog closes, so the warning appears at most once
                    // until the flag is reset.
                    AppPreferences.licensePreGracePeriodWarningShown = true;
                }
            }
            // Must run before the state is set to "full" below, otherwise the activation notice
            // would never appear.
            if (AppPreferences.lastLicenseCheckResult.equals("trial")) {
                showJustActivatedDialog();
            }
            AppPreferences.isTrialVersion = false;
            AppPreferences.lastLicenseCheckResult = "full";
            return true;
        }
        //the SystemID in the license does not match this system, so
        //to avoid confusion we will just uninstall the license
        else {
            // Sets the trial state and removes the installed license, so the next verify fails
            // and, with the state at "trial", returns false silently.
            showWrongSystemDialog();
            AppPreferences.isTrialVersion = true;
            AppPreferences.lastLicenseCheckResult = "trial";
            AppPreferences.licensePreGracePeriodWarningShown = false;
            uninstallCurrentLicense();
        }
        return false;
    }

    private static boolean validateSystemId() {

        String licenseInfo;

        // get LicenseContent.info field
        try {
            // getInfo is expected to hold the SystemId the license was issued for, and a failure
            // here counts as a mismatch.
            licenseInfo = licenseManager.view().getInfo();
        } catch(LicenseManagementException e) {
            System.out.println(e.getMessage());
            return false;
        }

        // Requires an exact, case-sensitive match with "SystemId:" followed by the local ID.
        if (licenseInfo.equals("SystemId:" + AppPreferences.systemID)) {
            return true;
        } else {
            return false;
        }
    }

    private static void uninstallCurrentLicense() {
        try {
            // Errors are printed and then dropped, because the caller has already switched to the
            // trial state.
            licenseManager.uninstall();
        } catch(LicenseManagementException e) {
            System.out.println(e.getMessage());
        }
    }

    public static String getHolder() {
        String licenseHolder = "";
        try {
            // Strips only a leading "CN=" from the holder name, and the empty string is returned
            // when the view fails.
            licenseHolder = licenseManager.view()
                .getHolder()
                .getName()
                .replaceAll("^CN=", "");
        } catch(LicenseManagementException e) {
            System.out.println(e.getMessage());
        }
        return licenseHolder;
    }

    public static Date getNotAfter() {
        // Falls back to the current time when the license view fails, so callers get the current
        // instant instead of an exception.
        Date notAfterDate = new Date();
        try {
            notAfterDate = licenseManager.view().getNotAfter();
        } catch(LicenseManagementException e) {
            System.out.println(e.getMessage());
        }
        return notAfterDate;
    }

    public static Date getGracePeriodEnd() {
        // Adds calendar days in the default time zone, so the end keeps the time of day of
        // notAfter.
        Calendar cal = Calendar.getInstance();
        cal.setTime(getNotAfter());
        cal.add(Calendar.DAY_OF_MONTH, gracePeriodDays);
        return cal.getTime();
    }

    public static long getDaysUntilExpiration() {
        return daysUntilExpiration;
    }

    public static void showLicenseFileImportWizard(JDialog parentDialog) {
        LicenseWizard wizard = new LicenseWizard(licenseManager, parentDialog);
        wizard.showModalDialog();
        // Validating again after the modal wizard closes picks up an import at once instead of
        // waiting for the hourly check.
        validateLicense(); //verify license now to reset state of booleans
    }

    public static void showLicenseFileImportWizard(JFrame parentFrame) {
        LicenseWizard wizard = new LicenseWizard(licenseManager, parentFrame);
        wizard.showModalDialog();
        validateLicense(); //verify license now to reset state of booleans
    }

    public static boolean isPerpetual() {
        // A license counts as perpetual when more than 18250 days (50 * 365) remain, using the
        // value cached by validateLicense; while that value is still 0, this returns false.
        if (getDaysUntilExpiration() > 50 * 365) {
            return true;
        } else {
            return false;
        }
    }

} //end License class
