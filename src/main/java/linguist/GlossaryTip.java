package linguist;

public class GlossaryTip {
    public GlossaryTip() {}
    public void hideInfo() {}
}
