package linguist;

public class OSXEventsHandler {
    public OSXEventsHandler(linguist.MainView a0) {}
}
