package linguist.xliff;

public class BinaryUnit extends linguist.DefaultXMLElement {

}
