/*
 * Resource with every member of the contract present and doing nothing, so a subclass overrides
 * only what it offers (AIResource and AmazonTTS override a few). getInfoPath and getLocation give
 * null when the resource has no description or file.
 */
package linguist;

public class DefaultResource extends Resource {

    public DefaultResource() {
    }

    public void setMainView(MainView mainui) {
    }

    public void search(String text, String direction) {
    }

    public void stopSearch() {
    }

    public void newResource() {
    }

    public void openResource() {
    }

    public void saveResource() {
    }

    public void saveAsResource() {
    }

    public void closeResource() {
    }

    public void printResource() {
    }

    public void nextResource() {
    }

    public void previousResource() {
    }

    public void plusResource() {
    }

    public void minusResource() {
    }

    public void help() {
    }

    public String getInfoPath() {
        return null;
    }

    public String getLocation() {
        return null;
    }
}
