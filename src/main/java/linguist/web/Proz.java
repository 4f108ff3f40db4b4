/*
 * The ProZ.com service as a resource tab. connectToService opens the ProZ.com authorisation page
 * ("ProZ.com - Authorization") and sets ProzLinking; when that page returns to redirectURL,
 * Browser closes it and hands the address, which carries the authorisation code, to
 * exchangeAuthorizationForToken. From then on the service counts as connected, and the KudoZ
 * question form can be opened in a web tab.
 */
package linguist.web;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.JTextComponent;

import linguist.DefaultResource;
import linguist.MainView;
import linguist.browser.WebResourceFX;

public class Proz extends DefaultResource {

    /**
     * True while the authorisation page is open and its redirect is awaited.
     */
    public static boolean ProzLinking;
    /**
     * The address the authorisation page returns to, with code=... in its query.
     */
    public static String redirectURL = "https://www.proz.com/oauth/linked";

    private static final String AUTHORIZE_URL = "https://www.proz.com/oauth/authorize?response_type=code&redirect_uri=";
    private static final String KUDOZ_URL = "https://www.proz.com/kudoz/";

    private final JTextPane resourcePane = new JTextPane();
    private final JScrollPane scrollPane = new JScrollPane(resourcePane);
    private MainView topui;
    private String authorizationCode;

    public Proz() {
        resourcePane.setEditable(false);
        scrollPane.putClientProperty("resource", this);
    }

    @Override
    public void setMainView(MainView mainui) {
        topui = mainui;
        topui.getTabView().addTab(this, "ProZ.com", scrollPane);
    }

    public void connectToService() {
        resourcePane.setText("Connecting to ProZ.com...");
        ProzLinking = true;
        WebResourceFX page = new WebResourceFX(AUTHORIZE_URL + URLEncoder.encode(redirectURL, StandardCharsets.UTF_8),
                "ProZ.com - Authorization", false);
        page.setMainView(topui);
        topui.getTabView().selectTab("ProZ.com - Authorization");
    }

    /**
     * Keeps the code from the redirect address; without one the service stays unconnected.
     */
    public void exchangeAuthorizationForToken(String location) {
        String query = URI.create(location).getRawQuery();
        if (query != null) {
            for (String p : query.split("&")) {
                if (p.startsWith("code=")) {
                    authorizationCode = p.substring(5);
                }
            }
        }
        resourcePane.setText(isConnected() ? "Connected to ProZ.com." : "ProZ.com authorisation failed.");
    }

    public boolean isConnected() {
        return authorizationCode != null && authorizationCode.length() > 0;
    }

    public void showAskQuestionForm() {
        WebResourceFX page = new WebResourceFX(KUDOZ_URL, "KudoZ", false);
        page.setMainView(topui);
        topui.getTabView().selectTab("KudoZ");
    }

    public JTextComponent getResourcePane() {
        return resourcePane;
    }

    @Override
    public void closeResource() {
        if (topui != null) {
            topui.getTabView().removeTab("ProZ.com");
        }
    }
}
