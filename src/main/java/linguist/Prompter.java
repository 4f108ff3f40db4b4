package linguist;

public class Prompter {
    public Prompter(linguist.MainView a0) {}
    public void closePopUp() {}
    public boolean isPopUpVisible() { return false; }
    public void makeCueWords() {}
    public void removeKeyListener() {}
    public void setKeyListener() {}
    public void setTableFont(java.awt.Font a0) {}
}
