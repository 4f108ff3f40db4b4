package linguist.text;

public class SegmentEditorKit extends javax.swing.text.StyledEditorKit {
    public SegmentEditorKit() {}
}
