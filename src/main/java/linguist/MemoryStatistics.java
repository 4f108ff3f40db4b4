/*
 * Holds match-category counters for context, exact, four fuzzy bands and no match. They come in
 * three parallel sets: a plain integer, a W-suffixed integer and an L-suffixed float, plus overall
 * total and totalLength. The fields are public and updated directly by callers, and reset returns
 * the object to zero for reuse.
 */
package linguist;

/**
 * Class to keep track of stats of different types of translation.
 */
public class MemoryStatistics {

    public int context = 0;
    public int exact = 0;
    public int fuzzy1 = 0;
    public int fuzzy2 = 0;
    public int fuzzy3 = 0;
    public int fuzzy4 = 0;
    public int noMatch = 0;

    public int contextW = 0;
    public int exactW = 0;
    public int fuzzy1W = 0;
    public int fuzzy2W = 0;
    public int fuzzy3W = 0;
    public int fuzzy4W = 0;
    public int noMatchW = 0;

    public float contextL = 0;
    public float exactL = 0;
    public float fuzzy1L = 0;
    public float fuzzy2L = 0;
    public float fuzzy3L = 0;
    public float fuzzy4L = 0;
    public float noMatchL = 0;

    public int total = 0;
    public float totalLength = 0;

    /**
     * Zeroes all 23 fields, covering every counter declared above.
     */
    public void reset() {
        context = 0;
        exact = 0;
        fuzzy1 = 0;
        fuzzy2 = 0;
        fuzzy3 = 0;
        fuzzy4 = 0;
        noMatch = 0;

        contextW = 0;
        exactW = 0;
        fuzzy1W = 0;
        fuzzy2W = 0;
        fuzzy3W = 0;
        fuzzy4W = 0;
        noMatchW = 0;

        contextL = 0;
        exactL = 0;
        fuzzy1L = 0;
        fuzzy2L = 0;
        fuzzy3L = 0;
        fuzzy4L = 0;
        noMatchL = 0;

        totalLength = 0;
        total = 0;
    }
}
