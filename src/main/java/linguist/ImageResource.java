package linguist;

public class ImageResource extends linguist.DefaultResource {

}
