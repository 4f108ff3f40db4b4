/*
 * Hosts the application's resource tabs in one JTabbedPane and gives the rest of the window
 * lookup, selection, rename and removal by tab name. Each tab's title may be truncated, but its
 * tooltip always holds the full name, so name-based lookups work on either the title or the
 * tooltip. A tab's Resource is kept either as the "resource" client property of its JComponent or
 * as a client property of the pane keyed by the tab name. Two static maps parsed from preferences
 * tell which tabs float automatically and which are grouped, and docking and floating are handed
 * back to MainView.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

import linguist.ui.GridPanel;
import linguist.ui.KodoTabbedPaneUI;

// The panel that has JTabbedPane

public class TabView extends GridPanel {
    private MainView topui;
    private JTabbedPane jTab;
    private JPopupMenu pop;

    /**
     * Static, so every TabView shares these and each constructor rebuilds them from the current
     * preferences.
     */
    private static Map joinedTabsMap;
    private static Map floatingFramesMap;


    TabView(MainView topui) {
        this.topui = topui;

        // An alpha other than -1 turns on a translucent grid background: the preference colour
        // keeps its RGB but takes that alpha.
        if(AppPreferences.alpha != -1) {
            setOpaque(false);
            setGrid(true);
            setTransparent(true);

            Color c = new Color(AppPreferences.background);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            setBackground(color);
        }
        else {
            setOpaque(true);
            setBackground(topui.getMainPanelBackgroundColor());
        }

        // The maps are built after the pane exists; addTab reads the floating map, so tabs added
        // before construction ends would see the previous contents.
        initComponents();
        createJoinResourcesMap();
        createFloatingFramesMap();
    }


    private void initComponents() {
        setLayout(new BorderLayout());
        jTab = new JTabbedPane();
        jTab.setTabPlacement(JTabbedPane.TOP);
        jTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        // The custom tab UI is skipped under Nimbus, which keeps its own painting.
        if(! AppPreferences.laf.equals("Nimbus")) jTab.setUI(new KodoTabbedPaneUI());
        jTab.setFocusable(false);

        jTab.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent me) {
                // A double click toggles between one scrolling row of tabs and wrapped rows.
                if(me.getClickCount() == 2) {
                    int i = jTab.getTabLayoutPolicy();

                    if(i == JTabbedPane.SCROLL_TAB_LAYOUT) jTab.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
                    else jTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
                }
            }

            // The same check runs on press and release because isPopupTrigger fires on press on
            // some platforms and on release on others.
            public void mousePressed(MouseEvent evt) {
                if(evt.isPopupTrigger()) {
                    int x = evt.getX();
                    int y = evt.getY();
                    int k = jTab.indexAtLocation(x, y);
                    // Only the first three tabs get the dock/float menu; indexAtLocation gives -1
                    // off any tab, which is also skipped.
                    if(k == 0 || k == 1 ||  k == 2) {
                        createPopUpMenu(k);
                        pop.show(evt.getComponent(), x + 2, y);
                    }

                }
            }

            public void mouseReleased(MouseEvent evt) {
                if(evt.isPopupTrigger()) {
                    int x = evt.getX();
                    int y = evt.getY();
                    int k = jTab.indexAtLocation(x, y);
                    if(k == 0 || k == 1 ||  k == 2) {
                        createPopUpMenu(k);
                        pop.show(evt.getComponent(), x + 2, y);
                    }

                }
            }
        });
    }

    public JTabbedPane getTabbedPane() {
        return jTab;
    }

    public int getTabCount() {
        int i = jTab.getTabCount();
        return i;
    }

    /**
     * Tabs are looked up by displayed title here, so a duplicate name gets one "*" appended before
     * it is stored. For example, a 45-character name shows as its first 40 characters plus "...",
     * while the full name goes into the tooltip.
     */
    public synchronized void addTab(Object res, String name, Component comp) {
        if(indexOfTab(name) != -1) name += "*";
        String title = name;

        if(title.length() > 40) title = title.substring(0, 40) + "...";
        boolean grid = false;

        // The "Memory" tab is always inserted first; every other tab is appended at the end.
        if(name.equals("Memory")) {
            jTab.insertTab(title, null, comp, name, 0);
            grid = true;
        }

        else jTab.addTab(title, null, comp, name);

        int tcount = jTab.getTabCount();
        // The pane is placed in the panel only when its first tab arrives, and removeTab takes it
        // out again at zero tabs, so an empty view shows just the background.
        if(tcount == 1) add(jTab, BorderLayout.CENTER);
        // If the preferences list this name with four numbers, the tab just added is floated
        // with those numbers passed to MainView.floatTab.
        if(floatingFramesMap != null) {
            Object o = floatingFramesMap.get(name);
            if(o != null) {
                int[] arr = (int[]) o;
                int i = jTab.indexOfComponent(comp);
                if(i != -1) topui.floatTab(i, arr);
            }
        }
    }

    // Both the tabtitle and the name are the same

    public synchronized void removeTab(String name) {
        int index = indexOfTab(name);
        if(index == -1) return;

        // Clears the resource stored on the pane under this name, used by tabs whose component is
        // not a JComponent.
        jTab.putClientProperty(name, null);

        jTab.removeTabAt(index);
        index = jTab.getTabCount();
        if(index == 0) {
            remove(jTab);
            repaint();
        }
    }

    // Title and name are different

    public synchronized void removeTab(String id, String name) {
        // The tab is found by its title (id) while the stored resource is cleared under name, for
        // tabs whose title differs from their name.
        int index = indexOfTab(id);
        if(index == -1) return;

        jTab.putClientProperty(name, null);

        jTab.removeTabAt(index);
        index = jTab.getTabCount();
        if(index == 0) {
            remove(jTab);
            repaint();
        }
    }

    public void removeCurrentTab() {
        int index = jTab.getSelectedIndex();
        if(index == -1) return;

        // Only tabs whose component is not a JComponent keep their resource on the pane; it is
        // keyed by the full name held in the tooltip.
        if(!(jTab.getSelectedComponent() instanceof JComponent)) {
            String title = jTab.getToolTipTextAt(index);
            jTab.putClientProperty(title, null);
        }

        jTab.removeTabAt(index);
        index = jTab.getTabCount();
        if(index == 0) {
            remove(jTab);
            repaint();
        }
    }


    /**
     * Parses "name:n,n,n,n|..." into name -> int[4]. For example, "Log:10,20,300,200" maps "Log"
     * to {10,20,300,200}. Entries without ':' or without ',' are skipped, a non-number throws
     * NumberFormatException, and more than four numbers overflow the array. An empty preference
     * clears the existing map but leaves it allocated.
     */
    public static void createFloatingFramesMap() {
        // In the form "tabname1:n,n,n,n|tabname2:n,n,n,n|..."

        if(AppPreferences.autoFloat.length() > 0) {
            floatingFramesMap = new HashMap(2);
            String[] arr;

            if(AppPreferences.autoFloat.indexOf('|') != -1) arr = AppPreferences.autoFloat.split("\\|");
            else {
                arr = new String[1];
                arr[0] = AppPreferences.autoFloat;
            }

            if(arr != null && arr.length > 0) {
                for(int i = 0; i < arr.length; i++) {
                    String s = arr[i];
                    int k = s.indexOf(':');

                    if(k != -1) {
                        String name = s.substring(0, k);
                        String s2 = s.substring(k + 1);
                        if(s2.indexOf(',') != -1) {
                            int[] dim = new int[4];
                            int t = 0;
                            String[] arr2 = s2.split(",");
                            for(int j = 0; j < arr2.length; j++) {
                                String p = arr2[j];
                                dim[t] = Integer.parseInt(p);
                                t++;
                            }

                            floatingFramesMap.put(name, dim);
                        }
                    }
                }
            }
        }

        else {
            if(floatingFramesMap != null) floatingFramesMap.clear();
        }
    }


    /**
     * Each '|' group lists up to ten names joined by " - " with an optional ":POS" suffix, which
     * defaults to ":-1". Every name in a group maps to the same shared String[10], whose entries
     * are name plus suffix. For example, "A - B - C:2" maps A, B and C each to
     * {"A:2","B:2","C:2",null,...}.
     */
    public static void createJoinResourcesMap() {
        // [pos] in the form "TAB1 - TAB2 - TAB3 - ... - TAB10:POS|TAB11 - TAB12 - ... - TAB20:POS|..."

        if(AppPreferences.joinedTabsNames.length() > 0)  {
            joinedTabsMap = new HashMap(4);
            String[] arr;

            if(AppPreferences.joinedTabsNames.indexOf('|') != -1) arr = AppPreferences.joinedTabsNames.split("\\|");
            else {
                arr = new String[1];
                arr[0] = AppPreferences.joinedTabsNames;
            }

            if(arr != null && arr.length > 0) {
                for(int i = 0; i < arr.length; i++) {
                    String s = arr[i];
                    String o = ":-1";
                    // The last colon is used so that only the final suffix is split off as the
                    // position.
                    int j = s.lastIndexOf(':');

                    if(j != -1) {
                        o = s.substring(j);
                        s = s.substring(0, j);
                    }

                    int k = s.indexOf(" - ");
                    String[] arr2 = new String[10];
                    int t = 0;

                    // A group with no " - " never enters this loop, so a lone name adds no entry.
                    while(k != -1 && t < 10) {
                        String s1 = s.substring(0, k);
                        arr2[t] = s1 + o;
                        joinedTabsMap.put(s1, arr2);
                        s = s.substring(k + 3);
                        k = s.indexOf(" - ");
                        ++t;

                        // The name after the last separator is added here, because the loop
                        // condition ends as soon as no separator is left. Names after the tenth
                        // are dropped.
                        if(k == -1 && s.length() > 0 && t < 10) {
                            arr2[t] = s + o;
                            joinedTabsMap.put(s, arr2);
                        }
                    }
                }
            }
        }

        else {
            // An empty preference empties the shared map but keeps the instance.
            if(joinedTabsMap != null) joinedTabsMap.clear();
        }
    }


    // Docks the tabs listed in the preferences into the main window

    public void autoDockAll() {
        // Entries have the form "name:pos". The part after the last colon is parsed with
        // Integer.valueOf, which throws NumberFormatException on a non-number. The tab index is
        // looked up again for each entry.
        if(AppPreferences.dockedTabsNames.length() > 0) {
            String[] arr = AppPreferences.dockedTabsNames.split("\\|");

            for(int i = 0; i < arr.length; i++) {
                String string = arr[i];

                if(string.length() > 0) {
                    int j = string.lastIndexOf(':');

                    if(j != -1) {
                        String name = string.substring(0, j);
                        String spos = string.substring(j + 1);
                        int pos = Integer.valueOf(spos);

                        int k = indexOfTab(name);
                        if(k != -1) {
                            String tabName = jTab.getToolTipTextAt(k);
                            // The title match is confirmed against the tooltip, so a tab whose
                            // title only equals the name by truncation or a starred duplicate is
                            // not docked.
                            if(tabName.equals(name))
                                topui.dockToMainView(k, pos, true);
                        }
                    }
                }
            }
        }
    }


    public boolean tabExists(String name) {
        if(indexOfTab(name) != -1) return true;
        else return false;
    }

    /**
     * Matches the displayed, possibly truncated, title rather than the tooltip name.
     */
    private int indexOfTab(String name) {
        return jTab.indexOfTab(name);
    }

    /**
     * Unlike tabExists, this compares full names from the tooltips; when no tab matches, the
     * selection is left unchanged.
     */
    public void selectTab(String name) {
        int i = jTab.getTabCount();

        for(int j = 0; j < i; j++) {
            String n = jTab.getToolTipTextAt(j);

            if(name.equals(n)) {
                jTab.setSelectedIndex(j);
                break;
            }
        }
    }

    public void setCurrentName(String name) {
        int index = jTab.getSelectedIndex();

        if(index != -1) {
            String title = jTab.getToolTipTextAt(index);
            Component comp = jTab.getSelectedComponent();

            // Assigns the same client property to the name

            if(comp == null || !(comp instanceof JComponent)) {
                Object o = jTab.getClientProperty(title);
                jTab.putClientProperty(title, null);
                jTab.putClientProperty(name, o);
            }

            title = name;

            // The same 40-character truncation as addTab is applied, and the tooltip keeps the
            // untruncated name.
            if(title.length() > 40) title = title.substring(0, 40) + "...";
            jTab.setTitleAt(index, title);
            jTab.setToolTipTextAt(index, name);
            jTab.repaint();
        }
    }


    public String getCurrentName() {
        String name = null;
        int ind = jTab.getSelectedIndex();

        // Returns an empty string rather than null when no tab is selected.
        if(ind != -1)
            name = jTab.getToolTipTextAt(ind);
        else name = "";

        return name;
    }


    public Component getCurrentWindow() {
        // Returns null when nothing is selected; any other component is returned as it is.
        return jTab.getSelectedComponent();
    }

    public Resource getCurrentResource() {
        Resource res = null;
        int index = jTab.getSelectedIndex();

        if(index != -1) {
            Component comp = jTab.getSelectedComponent();
            // Checks both places a resource may live: the component's own "resource" property, or
            // the pane's property keyed by the tab's full name. Returns null if neither holds a
            // Resource.
            if(comp != null && (comp instanceof JComponent)) {
                JComponent jcomp = (JComponent) comp;
                Object o = jcomp.getClientProperty("resource");
                if(o != null && o instanceof Resource) res = (Resource) o;
            }

            else {
                String title = jTab.getToolTipTextAt(index);
                Object o = jTab.getClientProperty(title);
                if(o != null && o instanceof Resource) res = (Resource) o;
            }
        }

        return res;
    }

    public Resource getResourceAtIndex(int index) {
        Resource res = null;
        // getComponentAt throws IndexOutOfBoundsException for an index outside 0..getTabCount()-1.
        Component comp = jTab.getComponentAt(index);
        if(comp != null && (comp instanceof JComponent)) {
            JComponent jcomp = (JComponent) comp;
            Object o = jcomp.getClientProperty("resource");
            if(o != null && o instanceof Resource) res = (Resource) o;
        }

        else {
            String title = jTab.getToolTipTextAt(index);
            Object o = jTab.getClientProperty(title);
            if(o != null && o instanceof Resource) res = (Resource) o;
        }

        return res;
    }

    public void selectGlossaryTab(DictionaryResource glossary) {
        Resource r = getCurrentResource();
        // Leaves the selection alone if the current tab already shows any DictionaryResource, even
        // a different one.
        if(r != null && (r instanceof DictionaryResource)) return;

        int count = jTab.getTabCount();
        for(int i = 0; i < count; i++) {

            // The first tab whose glossary equals the argument is selected.
            if(isGlossaryAtIndex(glossary, i)) {
                jTab.setSelectedIndex(i);
                return;
            }
        }
    }


    public void selectResourceTab(Resource resource) {
        Resource r = getCurrentResource();
        // No change when the wanted resource is already current; otherwise the first tab whose
        // resource equals it is selected, and nothing happens if none does.
        if(r != null && r.equals(resource)) return;	// Same

        int count = jTab.getTabCount();
        for(int i = 0; i < count; i++) {
            r = getResourceAtIndex(i);
            if(r != null && r.equals(resource)) {
                jTab.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Resolves the tab's resource the same two ways as getResourceAtIndex and compares it with
     * equals.
     */
    public boolean isGlossaryAtIndex(DictionaryResource g, int index) {
        DictionaryResource gr = null;
        Component comp = jTab.getComponentAt(index);
        if(comp != null && (comp instanceof JComponent)) {
            JComponent jcomp = (JComponent) comp;
            Object o = jcomp.getClientProperty("resource");
            if(o != null && o instanceof DictionaryResource) {
                gr = (DictionaryResource) o;
                if(gr.equals(g)) return true;
            }
        }

        else {
            String title = jTab.getToolTipTextAt(index);
            Object o = jTab.getClientProperty(title);
            if(o != null && o instanceof DictionaryResource) {
                gr = (DictionaryResource) o;
                if(gr.equals(g)) return true;
            }
        }
        return false;
    }


    /**
     * Builds a new menu on each popup and keeps it in pop for the caller to show. k is the clicked
     * tab index, passed on to MainView.
     */
    public void createPopUpMenu(final int k) {
        final int kk = k + 1;

        pop = new JPopupMenu();

        JMenuItem item = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle",
                AppPreferences.getUserLocale()).getString("DOCK"));
        item.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                topui.dockToMainView(k, 1, false);
            }
        });

        // Docking is disabled while MainView reports a non-null getDockName5.
        if(topui.getDockName5() != null) item.setEnabled(false);

        pop.add(item);

        item = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle",
                AppPreferences.getUserLocale()).getString("FLOAT"));
        item.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Passing null dimensions, unlike the preference-driven call in addTab.
                topui.floatTab(k, null);
            }
        });

        pop.add(item);
    }
}
