package linguist;

public class Tag {
    public boolean isBold() { return false; }
    public boolean isItalic() { return false; }
    public boolean isSubscript() { return false; }
    public boolean isSuperscript() { return false; }
    public boolean isUnderline() { return false; }
}
