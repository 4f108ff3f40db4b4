package linguist;

public class OSXEventsHandler2 {
    public OSXEventsHandler2(linguist.MainView a0) {}
}
