/*
 * The formatting behind a g tag of the session (bold, italic, underline, subscript,
 * superscript), as Project.getTag gives it.
 */
package linguist;

public class Tag {
    private final boolean bold;
    private final boolean italic;
    private final boolean underline;
    private final boolean subscript;
    private final boolean superscript;

    public Tag(boolean bold, boolean italic, boolean underline, boolean subscript, boolean superscript) {
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.subscript = subscript;
        this.superscript = superscript;
    }

    public boolean isBold() { return bold; }
    public boolean isItalic() { return italic; }
    public boolean isSubscript() { return subscript; }
    public boolean isSuperscript() { return superscript; }
    public boolean isUnderline() { return underline; }
}
