/*
 * Handlers for the color menus of the main window, plus a helper that starts loading a background
 * image. Each handler opens a JColorChooser seeded with the color currently stored in a static
 * AppPreferences field, stores the chosen RGB value back into that field, and then refreshes what
 * depends on it: HTMLFormat styles, named text styles, or the backgrounds of the tab, source,
 * target and project views. JColorChooser.showDialog returns null when the user cancels, so every
 * handler stores nothing in that case but still repaints the frame. AppPreferences.backGrid and
 * AppPreferences.alpha together pick between an opaque path and a translucent path in which the
 * same RGB is given the stored alpha. Some settings are only stored, and a dialog tells the user
 * to restart before they take effect.
 */
package linguist;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ResourceBundle;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import linguist.ui.GridPanel;
import linguist.ui.HTMLFormat;

// >>> THE 'COLOR' MENUS<<<
public class MainView extends JFrame {
    /**
     * Panel whose background the editor-background handler sets to the translucent color when an
     * alpha value is active, so it matches the target view.
     */
    private GridPanel toolbars;

    /**
     * The view is given a color with alpha 0, so it paints nothing of its own and whatever the
     * ScrollPaneWatermark viewport paints behind it stays visible. The viewport and URL are then
     * handed to a BackgroundLoader on a new thread, so the caller returns at once instead of
     * waiting for the image.
     */
    public void setBackgroudImage(URL url, ScrollPaneWatermark vp) {
        vp.getView().setBackground(new Color(0, 0, 0, 0));
        new Thread(new BackgroundLoader(vp, url)).start();
    }

    /**
     * Set background color for focused text component
     *
     * @param e
     */
    private void menuItemBackground_actionPerformed(ActionEvent e) {
        //Find focus
        JTextComponent t = this.getFocusedTextComponent();
        // The dialog starts from the stored window background, and its title comes from the
        // "linguist/Bundle" resource bundle in the user's locale.
        Color background = new Color(AppPreferences.background);
        //Choose background color
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("BACKGROUND COLOR"), background);
        // Null means the dialog was cancelled, so no preference is stored and no component is
        // changed; the repaint at the end still runs.
        if (color != null) {
            if (t != null) {
                // The focused component is assumed to sit directly in a JViewport. If that
                // viewport is a ScrollPaneWatermark, it is swapped for a plain JViewport in the
                // same scroll pane so the image no longer covers the new solid color.
                // setOpaque(true) makes the component paint its own background from now on.
                JViewport vp = (JViewport) t.getParent();
                if (vp instanceof ScrollPaneWatermark) {
                    JScrollPane scroll = (JScrollPane) vp.getParent();
                    JViewport nvp = new JViewport();
                    nvp.setView(t);
                    scroll.setViewport(nvp);
                    t.setOpaque(true);
                }
            }
            // With backGrid off, the new value is stored before HTMLFormat.setStyles runs, so the
            // styles are rebuilt with the new color already in place.
            if (!AppPreferences.backGrid) {
                //Set background color
                AppPreferences.background = color.getRGB();
                HTMLFormat.setStyles();
                //Set background of components
                Component[] comps = this.getComponents();
                // Receives the frame's top-level components together with the chosen color.
                this.setBackgroundForTextPanes(comps, color);
                AppPreferences.background = color.getRGB();
                HTMLFormat.setStyles();
                // An alpha other than -1 selects the translucent path: the stored RGB is kept and
                // the alpha channel is replaced. For example, a chosen color (200, 220, 240) with
                // alpha 128 becomes Color(200, 220, 240, 128).
                if (AppPreferences.alpha != -1) {
                    Color c = new Color(AppPreferences.background);
                    Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                    this.getTabView().setBackground(c2);
                } else {
                    this.getTabView().setBackground(new Color(AppPreferences.background));
                }
            } else {
                // With backGrid on, the tab view always gets the opaque color and alpha is not
                // consulted.
                AppPreferences.background = color.getRGB();
                HTMLFormat.setStyles();
                this.getTabView().setBackground(new Color(AppPreferences.background));
            }
        }
        this.repaint();
    }

    /**
     * Set background color for focused text component
     *
     * @param e
     */
    private void menuItemEditorBackground_actionPerformed(ActionEvent e) {
        //Find focus
        JTextComponent t = this.getFocusedTextComponent();
        // The starting color depends on the focused component's "type" client property. Only
        // "langview2" starts from tbackground2; "langview", any other type, a missing property or
        // no focused component all start from tbackground.
        Color background;
        if (t != null) {
            String type = (String) t.getClientProperty("type");
            if (type != null) {
                if (type.equals("langview")) {
                    background = new Color(AppPreferences.tbackground);
                } else if (type.equals("langview2")) {
                    background = new Color(AppPreferences.tbackground2);
                } else {
                    background = new Color(AppPreferences.tbackground);
                }
            } else {
                background = new Color(AppPreferences.tbackground);
            }
        } else {
            background = new Color(AppPreferences.tbackground);
        }
        //Choose background color
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("BACKGROUND COLOR"), background);
        if (color != null) {
            // Same viewport swap as in the window-background handler: a watermark viewport around
            // the focused editor is replaced by a plain one, and the editor is made opaque.
            if (t != null) {
                JViewport vp = (JViewport) t.getParent();
                if (vp instanceof ScrollPaneWatermark) {
                    JScrollPane scroll = (JScrollPane) vp.getParent();
                    JViewport nvp = new JViewport();
                    nvp.setView(t);
                    scroll.setViewport(nvp);
                    t.setOpaque(true);
                }
            }
            if (!AppPreferences.backGrid) {
                // The type is read again here, and t may be null when nothing had focus; in that
                // case the type is null and the branch that recolors both panes is taken.
                String type = t != null ? (String) t.getClientProperty("type") : null;
                if (type != null) {
                    // A "langview2" editor changes only the source side: tbackground2 is stored,
                    // and the source pane, plus the source view when an alpha is active, are
                    // recolored. HTMLFormat.setStyles is not called on this path.
                    if (type.equals("langview2")) {
                        AppPreferences.tbackground2 = color.getRGB();
                        if (AppPreferences.alpha != -1) {
                            Color c = new Color(AppPreferences.tbackground2);
                            Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                            this.getSourceView().setBackground(c2);
                            this.getSourcePane().setBackground(c);
                        } else {
                            this.getSourcePane().setBackground(new Color(AppPreferences.tbackground2));
                        }
                    } else {
                        // Any other type recolors the target side first and then stores the same
                        // color as tbackground2 and recolors the source side, so both editors end
                        // up with the one chosen color.
                        AppPreferences.tbackground = color.getRGB();
                        HTMLFormat.setStyles();
                        if (AppPreferences.alpha != -1) {
                            Color c = new Color(AppPreferences.tbackground);
                            Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                            this.getTargetView().setBackground(c2);
                            // The pane gets the opaque color c, while the view around it and the
                            // toolbars panel get the translucent c2.
                            this.getTargetPane().setBackground(c);
                            toolbars.setBackground(c2);
                        } else {
                            this.getTargetPane().setBackground(new Color(AppPreferences.tbackground));
                        }
                        AppPreferences.tbackground2 = color.getRGB();
                        if (AppPreferences.alpha != -1) {
                            Color c = new Color(AppPreferences.tbackground2);
                            Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                            this.getSourceView().setBackground(c2);
                            this.getSourcePane().setBackground(c);
                        } else {
                            this.getSourcePane().setBackground(new Color(AppPreferences.tbackground2));
                        }
                    }
                } else {
                    // With no type the steps match the branch above: target side first, then the
                    // source side with the same color.
                    AppPreferences.tbackground = color.getRGB();
                    HTMLFormat.setStyles();
                    if (AppPreferences.alpha != -1) {
                        Color c = new Color(AppPreferences.tbackground);
                        Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                        this.getTargetView().setBackground(c2);
                        this.getTargetPane().setBackground(c);
                        toolbars.setBackground(c2);
                    } else {
                        this.getTargetPane().setBackground(new Color(AppPreferences.tbackground));
                    }
                    AppPreferences.tbackground2 = color.getRGB();
                    if (AppPreferences.alpha != -1) {
                        Color c = new Color(AppPreferences.tbackground2);
                        Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                        this.getSourceView().setBackground(c2);
                        this.getSourcePane().setBackground(c);
                    } else {
                        this.getSourcePane().setBackground(new Color(AppPreferences.tbackground2));
                    }
                }
            } else {
                // With backGrid on, both editor preferences receive the same RGB and both views
                // are set opaque, whatever the alpha value.
                AppPreferences.tbackground = color.getRGB();
                AppPreferences.tbackground2 = color.getRGB();
                HTMLFormat.setStyles();
                this.getSourceView().setBackground(new Color(AppPreferences.tbackground2));
                this.getTargetView().setBackground(new Color(AppPreferences.tbackground));
            }
        }
        this.repaint();

    }

    /**
     * Set background color for the project grid
     *
     * @param e
     */
    private void menuItemGridBackground_actionPerformed(ActionEvent e) {
        // The grid color is stored in pbackground and styles are rebuilt before any component is
        // touched.
        Color background = new Color(AppPreferences.pbackground);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GRID BACKGROUND"), background);
        if (color != null) {
            if (!AppPreferences.backGrid) {
                AppPreferences.pbackground = color.getRGB();
                HTMLFormat.setStyles();
                // When an alpha is active, only the project view gets the translucent color.
                // Without alpha, both the view and its inner project pane get the opaque color.
                if (AppPreferences.alpha != -1) {
                    Color c = new Color(AppPreferences.pbackground);
                    Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                    this.getProjectView().setBackground(c2);
                } else {
                    this.getProjectView().setBackground(new Color(AppPreferences.pbackground));
                    this.getProjectView().getProjectPane().setBackground(new Color(AppPreferences.pbackground));
                }
            } else {
                // With backGrid on, only the project view is recolored, opaque, whatever the alpha
                // value.
                AppPreferences.pbackground = color.getRGB();
                HTMLFormat.setStyles();
                this.getProjectView().setBackground(new Color(AppPreferences.pbackground));
            }

        }
        this.repaint();
    }

    /**
     * Set selection color
     *
     * @param e
     */
    private void menuItemSelection_actionPerformed(ActionEvent e) {
        // The new selection color is stored, and the focused text component, if there is one, is
        // the only component updated directly here.
        Color selection = new Color(AppPreferences.selection);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SELECTION COLOR"), selection);
        if (color != null) {
            AppPreferences.selection = color.getRGB();
            //Set selection color for focused text component
            JTextComponent tc = this.getFocusedTextComponent();
            if (tc != null) {
                tc.setSelectionColor(color);
            }
        }
        this.repaint();

    }

    /**
     * Set segment color
     *
     * @param e
     */
    private void menuItemSegment_actionPerformed(ActionEvent e) {
        // Only the stored segment color changes; no component or style is updated here apart from
        // the repaint.
        Color segment = new Color(AppPreferences.segment);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT COLOR"), segment);
        if (color != null) {
            AppPreferences.segment = color.getRGB();
        }
        this.repaint();
    }

    /**
     * Set start mark color
     *
     * @param e
     */
    private void menuItemHighlight_actionPerformed(ActionEvent e) {
        // After the highlight color is stored, HTMLFormat.setStartMarkSpan is called so the
        // start-mark markup is built with the new value.
        Color highlight = new Color(AppPreferences.highlightColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT COLOR"), highlight);
        if (color != null) {
            AppPreferences.highlightColor = color.getRGB();
            HTMLFormat.setStartMarkSpan();
        }
        this.repaint();
    }

    /**
     * Set color for placeables
     *
     * @param e
     */
    private void menuItemPlaceables_actionPerformed(ActionEvent e) {
        Color place = new Color(AppPreferences.placeablesColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS COLOR"), place);
        if (color != null) {
            AppPreferences.placeablesColor = color.getRGB();
        }
        this.repaint();
    }

    public void changeColorForResource(int resource) {
        int oldColor = 0;
        Color c = new Color(oldColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TAG COLOR"), c);
        if (color != null) {
            color.getRGB();
        }
        this.repaint();
    }

    /**
     * Set color for tags
     *
     * @param e
     */
    private void menuItemTag_actionPerformed(ActionEvent e) {
        // Only the stored tag color changes; nothing else is refreshed here apart from the
        // repaint.
        Color tag = new Color(AppPreferences.tagColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TAG COLOR"), tag);
        if (color != null) {
            AppPreferences.tagColor = color.getRGB();
        }
        this.repaint();
    }

    /**
     * Besides storing the value and rebuilding the HTML styles, this sets the background of the
     * source pane's "Terms" style, so text already using that style changes without being
     * reinserted.
     */
    private void menuItemTermMatchColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColor2);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TERM MATCH COLOR"), match);
        if (color != null) {
            AppPreferences.matchColor2 = color.getRGB();
            HTMLFormat.setStyles();
            StyleConstants.setBackground(this.getSourcePane().getStyle("Terms"), color);
        }
        this.repaint();
    }

    /**
     * Same pattern as the term match handler, but for the background of the source pane's
     * "Phrases" style.
     */
    private void menuItemMatchColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENT MATCH COLOR"), match);
        if (color != null) {
            AppPreferences.matchColor = color.getRGB();
            HTMLFormat.setStyles();
            StyleConstants.setBackground(this.getSourcePane().getStyle("Phrases"), color);
        }
        this.repaint();

    }

    /**
     * Sets the foreground of the "Phrases" style, so the text of subsegment matches changes while
     * their background stays as it was.
     */
    private void menuItemMatchFontColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColorFont);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENT MATCH FONT COLOR"), match);
        if (color != null) {
            AppPreferences.matchColorFont = color.getRGB();
            HTMLFormat.setStyles();
            StyleConstants.setForeground(this.getSourcePane().getStyle("Phrases"), color);
        }
        this.repaint();
    }

    /**
     * Sets the foreground of the "Terms" style, the counterpart of the "Phrases" foreground
     * handler.
     */
    private void menuItemMatchFontColor2_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColorFont2);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TERM MATCH FONT COLOR"), match);
        if (color != null) {
            AppPreferences.matchColorFont2 = color.getRGB();
            HTMLFormat.setStyles();
            StyleConstants.setForeground(this.getSourcePane().getStyle("Terms"), color);
        }
        this.repaint();
    }

    /**
     * Only the stored value and the HTML styles are updated; no named style on the source pane is
     * touched.
     */
    private void menuItemNoMatchFontColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.noMatchColorFont);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NO SUBSEGMENT MATCH FONT COLOR"), match);
        if (color != null) {
            AppPreferences.noMatchColorFont = color.getRGB();
            HTMLFormat.setStyles();
        }
        this.repaint();
    }

    /**
     * The toolbar color is only stored; the message tells the user that a restart is needed before
     * it is used.
     */
    private void menuItemToolbarsColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.toolBarsBackground);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TOOLBARS COLOR"), match);
        if (color != null) {
            AppPreferences.toolBarsBackground = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        this.repaint();
    }

    /**
     * Like the toolbar handler: the value is stored and applied only after a restart.
     */
    private void menuItemSearchbarColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.searchBarBackground);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SEARCHBAR COLOR"), match);
        if (color != null) {
            AppPreferences.searchBarBackground = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        this.repaint();
    }

    /**
     * Stores the dashboard panel color; it takes effect only after a restart.
     */
    private void menuItemDashboardColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.dashboardBackgroundPanels);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DASHBOARD COLOR"), match);
        if (color != null) {
            AppPreferences.dashboardBackgroundPanels = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        this.repaint();
    }

    /**
     * Stores the icon color; it takes effect only after a restart.
     */
    private void menuItemIconsColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.iconsColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ICONS COLOR"), match);
        if (color != null) {
            AppPreferences.iconsColor = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        this.repaint();
    }

    /**
     * Stores the color for added text; it takes effect only after a restart.
     */
    private void menuItemAddedTextColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.trackingAddColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ADDED TEXT COLOR"), match);
        if (color != null) {
            AppPreferences.trackingAddColor = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        this.repaint();
    }

    /**
     * Stores the color for deleted text; it takes effect only after a restart.
     */
    private void menuItemDeletedTextColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.trackingDeleteColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DELETED TEXT COLOR"), match);
        if (color != null) {
            AppPreferences.trackingDeleteColor = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        this.repaint();
    }

    /**
     * Replaces the whole color scheme with fixed values and clears all three background image
     * paths. Setting alpha to -1 turns off every translucent branch in the handlers above, and
     * backGrid true sends the background handlers down their opaque paths. No component is
     * recolored here; the scheme is applied only after the restart the dialog asks for. The
     * toolbar color is copied from toolBarsBackgroundDefault instead of being a literal.
     */
    private void menuItemCafeTranThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        AppPreferences.background = -1;
        AppPreferences.pbackground = -1;
        AppPreferences.tbackground2 = -1;
        AppPreferences.tbackground = -1;
        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;
        AppPreferences.reviewColor = -4144960;
        AppPreferences.linkColor = -16777063;
        AppPreferences.selection = -10040065;
        AppPreferences.segment = -3913276;
        AppPreferences.tagColor = -62456;
        AppPreferences.matchColor = -5177397;
        AppPreferences.matchColor2 = -8551;
        AppPreferences.matchColorFont = -16777216;
        AppPreferences.matchColorFont2 = -16777216;
        AppPreferences.noMatchColorFont = -3407872;
        AppPreferences.placeablesColor = -32769;
        AppPreferences.toolBarsBackground = AppPreferences.toolBarsBackgroundDefault;
        AppPreferences.searchBarBackground = -16747316;
        AppPreferences.backGrid = true;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Bright";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -16748193;
        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        this.repaint();
    }

    /**
     * Points all three background image paths at defBackground and gives the window, grid and both
     * editor backgrounds the same themeColor value, so a later handler that reads any of the four
     * starts from the same color. backGrid is set to true, so the background handlers take their
     * opaque paths and do not read the alpha stored here. As with the other theme, nothing is
     * applied before a restart.
     */
    private void menuItemTextureTheme_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = AppPreferences.defBackground;
        AppPreferences.tBackgroundIm = AppPreferences.defBackground;
        AppPreferences.tBackgroundIm2 = AppPreferences.defBackground;
        int themeColor = -15198184;
        AppPreferences.background = themeColor;
        AppPreferences.pbackground = themeColor;
        AppPreferences.tbackground = themeColor;
        AppPreferences.tbackground2 = themeColor;
        AppPreferences.foreground = -3355444;
        AppPreferences.pforeground = -3355444;
        AppPreferences.tforeground = -3355444;
        AppPreferences.tforeground2 = -3355444;
        AppPreferences.selection = -16744366;
        AppPreferences.linkColor = -256;
        AppPreferences.reviewColor = -12566464;
        AppPreferences.matchColor = -16744916;
        AppPreferences.matchColor2 = -8892160;
        AppPreferences.matchColorFont = -3355444;
        AppPreferences.matchColorFont2 = -3355444;
        AppPreferences.noMatchColorFont = -26729;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -14143183;
        AppPreferences.searchBarBackground = -13421773;
        AppPreferences.backGrid = true;
        AppPreferences.alpha = -3355444;
        AppPreferences.theme = "Dark_Image";
        AppPreferences.dashboardBackgroundPanels = -13422030;
        AppPreferences.iconsColor = -6698587;
        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        this.repaint();
    }
}
