package linguist.text;

public class TargetStyleConstants {
    public static void setColorUnderline(javax.swing.text.Style a0, boolean a1) {}
    public static void setPatternUnderline(javax.swing.text.Style a0, boolean a1) {}
    public static void setTermBorder(javax.swing.text.Style a0, boolean a1) {}
}
