package linguist;

public class NaturalOrderComparator implements java.util.Comparator {
    public NaturalOrderComparator() {}
    public int compare(Object a0, Object a1) { return 0; }
}
