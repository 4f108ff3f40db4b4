package linguist;

public abstract class MySwingWorker {
    public MySwingWorker() {}
    public abstract Object construct();
    public void finished() {}
    public void start() {}
}
