package linguist;

public class DictionaryResource extends linguist.DefaultResource {

}
