/*
 * Keeps a back and forward list of visited entries with a cursor index. Browser feeds it through
 * update as pages load, and set moves the cursor and reloads the stored location. The reload then
 * comes back through update with the same location, which only refreshes the title.
 */
package linguist.browser;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.web.WebEngine;

public final class History {

    private final WebEngine engine;
    private final List<Entry> list = new ArrayList<>();
    private int index;

    public History(WebEngine engine) {
        this.engine = engine;
    }

    //
    // --------------------------------------------
    public Entry get(int id) {
        // id is relative to the cursor: with three entries and index 2, get(-1) gives the second
        // entry and get(1) gives null.
        id += index;
        return (0 <= id && id < list.size() ? list.get(id) : null);
    }

    public void set(int id) {
        final Entry entry = get(id);

        if (entry != null) {
            int i = index;
            // The cursor moves before loading, so when the reloaded page is committed its location
            // matches list.get(index) and no new entry is added.
            index += id;
            // Load position in the history.
            Helpers.doAction(new Runnable() {
                @Override
                public void run() {
                    engine.load(entry.getLocation());
                }
            });
        }
    }

    public void update(Entry entry) {

        if (entry != null) {
            if (list.isEmpty()) {
                // Adding first entry.
                list.add(entry);
            } else if (list.get(index).getLocation().equals(entry.getLocation())) {
                // Updating title to new value.
                list.get(index).setTitle(entry.getTitle());
            } else {
                // Adding new entry, removing
                // old forward entries.
                index++;

                // Visiting a new page after going back drops the forward entries: with [A, B, C]
                // and index 0, loading D gives [A, D] with index 1.
                while (index < list.size()) {
                    list.remove(index);
                }

                list.add(entry);
            }
        }
    }

    public void update(String title) {
        if (!list.isEmpty()) {
            list.get(index).setTitle(title);
        }
    }

    public boolean hasPrevious() {
        return get(-1) != null;
    }

    public boolean hasNext() {
        return get(1) != null;
    }
    // --------------------------------------------
}
