package linguist.web;

public class Proz extends linguist.DefaultResource {
    public Proz() {}
    public static boolean ProzLinking;
    public static String redirectURL;
    public void connectToService() {}
    public void exchangeAuthorizationForToken(String a0) {}
    public javax.swing.text.JTextComponent getResourcePane() { return null; }
    public boolean isConnected() { return false; }
    public void showAskQuestionForm() {}
}
