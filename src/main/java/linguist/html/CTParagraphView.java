package linguist.html;

public class CTParagraphView extends javax.swing.text.ParagraphView {
    public CTParagraphView(javax.swing.text.Element a0) { super(a0); }
}
