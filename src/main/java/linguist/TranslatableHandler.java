package linguist;

public class TranslatableHandler {
    public TranslatableHandler(linguist.MainView a0) {}
    public void autoSegmentation(linguist.Project a0) {}
    public void autoSegmentationBilingualSingleFile(linguist.Project a0) {}
    public void autoSegmentationSingleFile(linguist.Project a0) {}
}
