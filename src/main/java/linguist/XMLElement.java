package linguist;

import java.util.LinkedHashMap;
import java.util.List;

/**
 *
 * A very simple interface for XML element. All XLIFFs and other documents
 * should use this interface. There exists another simple class
 * DefaultXMLElement which implements this interface. This interface does not
 * describe how to construct an XML element, but merely describe how to
 * manipulate or interact with an XML element.
 *
 *
 */
public interface XMLElement {

    /**
     * Sets the specified attribute to value. If the attribute was not found,
     * create the attribute. All attribute values should normalized before set
     * the value.
     *
     * @param name
     * @param value
     */
    void setAttribute(String name, String value);

    /**
     * Gets the value of the specified attribute. If the attribute was not found
     * return null.
     *
     * @param name
     * @return String value.
     */
    String getAttribute(String name);

    /**
     * getAttributes
     *
     * @return linked hash map.
     */
    LinkedHashMap getAttributes();

    /**
     * Sets value as the content pf this element. The content of an element is
     * dependent on type of that element. The attributes of element should treat
     * as contents as well. For example, in plain xml documents all the
     * attributes should be maintained in a linked list data structure. There
     * exists three type of elements, block, content, and placeholder elements.
     * There are also three subtypes of blocks: i) blocks with all attributes
     * represented in a linked list data structure (e.g. xliff element), ii)
     * blocks without attribute (e.g. group elements), and blocks with internal
     * attributes (e.g. abbreviation element). Blocks with attach attribute and
     * blocks with internal attributes are needed to be dealt separately.
     * Content element (e.g. prop element) has no sub elements or attributes.
     * Content element may have a string content, but string not the element
     * itself. Empty elements (e.g. x elements) needed to be dealt separately.
     * These types of elements are having attached attributes without any
     * internal elements. String is stored in a content element where as a list
     * of attached attributes is stored in a block element.
     *
     * @param index
     * @param elem
     */
    void setContent(int index, Object elem);

    /**
     * Gets the value of the content of this element. If the content was not
     * found, return null. If the content is a string value, return the string
     * value. If the content is a block element, return that block element. It
     * may be a block element with attached attributes. If the content is a
     * content element or empty element, find the raw string and replacement
     * string and return that string. For example, the text of prop element
     * should be returned. In empty element case also the same, for example
     * <G:FN ID='A124'>1</G:FN> should be represented by the DefaultXMLElement
     * getXMLFormat():
     * <G:FN ID='A124'>1</G:FN>
     *
     * @param index
     * @return object.
     */
    Object getContent(int index);

    /**
     * Returns the String representation of the element in XML format. So the
     * element represents that any element in an XLIFF or IDML or other XML
     * document. So in raw string form, this element should look like the
     * original XLIFF or IDML or other XML elements. For block elements, the
     * whole sub-elements-tree should be used to construct the raw string form.
     * For content or empty elements the raw string and replacement strings
     * should not be confused. For empty elements, use the (raw string +
     * relacement string) form. For example <x id="1" copy-of="" = ""
     * equiv-text="1" />
     *
     * @return String in XML format.
     */
    String getXMLFormat();

    /**
     * Appends string child to this list of children. This method should be used
     * frequently while parsing. childern should be represented by a simple data
     * structure, such as a list.
     *
     *
     * @param child
     */
    void addChild(Object child);

    /**
     * Remove a child from this sub elements list.
     *
     * @param child
     */
    void removeChild(Object child);

    /**
     * Gets all the children of name. Basically a select statement.
     *
     *
     * @param name
     * @return list of children named name.
     */
    List getChildren(String name);

    /**
     * Get all the children of this element. Basically a select statement.
     *
     *
     * @return list.
     */
    List getChildren();

    /**
     * Set the name of this element to name.
     *
     * @param name
     */
    void setName(String name);

    /**
     * getName
     *
     * @return String name.
     */
    String getName();
}
