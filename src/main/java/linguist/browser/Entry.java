/*
 * One history item: a location and a display title that falls back to the location when blank. Two
 * entries are equal when their locations match.
 */
package linguist.browser;

public final class Entry {

    private String location;
    private String title;

    public Entry(String location) {
        this.location = location;
    }

    public Entry(String location, String title) {
        // A null or blank location leaves both fields null.
        if (location == null || location.trim().isEmpty()) {
            return;
        }
        this.location = location;
        setTitle(title);
    }

    public String getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // For example, setTitle("  ") on an entry for a page address stores that address as its
        // title.
        this.title = (title == null || title.trim().isEmpty() ? getLocation() : title);
    }

    public void updateTitle(Entry entry) {
        setTitle(entry.getTitle());
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof Entry) {
            // Only locations are compared, so the same page with another title counts as equal.
            return getLocation() != null && getLocation().equals(((Entry) obj).getLocation());
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return title + "   " + getLocation();
    }
}
