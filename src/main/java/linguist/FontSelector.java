/*
 * The font dialog of View > Font: a font family list, a style and a size (12 to 48, the range of
 * the font size slider in the quick options) with a preview line. OK makes the choice the font of
 * the learning text (the target pane and the Memory pane) and keeps it in the preferences.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.util.ResourceBundle;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import linguist.ai.AIResource;
import linguist.ui.HTMLFormat;

public class FontSelector extends JDialog {

    private static final String[] STYLES = {"Plain", "Bold", "Italic", "Bold Italic"};

    private final MainView topui;
    /** Which text the font is for; -1 (the only value the window passes) is the learning text. */
    private final int target;
    private final JList families;
    private final JComboBox styleBox;
    private final JSpinner sizeSpinner;
    private final JLabel preview;

    public FontSelector(MainView topui, String title, int target) {
        super(topui, title, true);
        this.topui = topui;
        this.target = target;
        ResourceBundle bundle = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale());

        String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        families = new JList(names);
        families.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        families.setVisibleRowCount(12);
        styleBox = new JComboBox(STYLES);
        int size = Math.max(12, Math.min(48, AppPreferences.tfontsize));
        sizeSpinner = new JSpinner(new SpinnerNumberModel(size, 12, 48, 1));
        preview = new JLabel("AaBbCc 123", SwingConstants.CENTER);
        preview.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        families.setSelectedValue(AppPreferences.tfontname, true);
        int st = AppPreferences.tfontstyle;
        styleBox.setSelectedIndex(st >= 0 && st < STYLES.length ? st : 0);

        families.addListSelectionListener(e -> updatePreview());
        styleBox.addActionListener(e -> updatePreview());
        sizeSpinner.addChangeListener(e -> updatePreview());

        JPanel options = new JPanel(new GridLayout(1, 2, 10, 0));
        options.add(styleBox);
        options.add(sizeSpinner);

        JButton ok = new JButton(bundle.getString("OK"));
        ok.addActionListener(e -> {
            apply(getChosenFont());
            dispose();
        });
        JButton cancel = new JButton(bundle.getString("CANCEL"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JPanel south = new JPanel(new BorderLayout());
        south.add(options, BorderLayout.NORTH);
        south.add(preview, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JScrollPane(families), BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(ok);
        updatePreview();
        pack();
    }

    Font getChosenFont() {
        String family = (String) families.getSelectedValue();
        if (family == null) {
            family = AppPreferences.tfontname;
        }
        return new Font(family, styleBox.getSelectedIndex(), (Integer) sizeSpinner.getValue());
    }

    private void updatePreview() {
        preview.setFont(getChosenFont());
    }

    /**
     * Stores the font as the learning text font and redraws what shows it, the way the font size
     * slider of the quick options does.
     */
    void apply(Font font) {
        AppPreferences.tfontname = font.getFamily();
        AppPreferences.tfontstyle = font.getStyle();
        AppPreferences.tfontsize = font.getSize();
        topui.getTargetPane().setFont(font);
        topui.getTargetView().setTextSize(font.getSize());
        topui.getProjectView().getProjectPane().setFont(font);
        HTMLFormat.setStyles();
        AIResource gpt = topui.getResourceView().getAIResource();
        if (gpt != null) {
            gpt.setStyle();
        }
        Project project = topui.getProjectView().getProject();
        if (!AppPreferences.testMode && !ProjectView.autoflashing && project != null) {
            project.refreshView();
        }
    }
}
