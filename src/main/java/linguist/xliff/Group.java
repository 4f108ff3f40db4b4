/*
 * Holds a group element's children, keeping trans-unit and bin-unit elements both in the general
 * child list and in typed lists for direct access and counting. Other children, such as notes and
 * nested groups, stay only in the general list and are found by element name.
 */
package linguist.xliff;

import java.util.ArrayList;
import java.util.List;

import linguist.DefaultXMLElement;
import linguist.XMLElement;

public class Group extends DefaultXMLElement {
	private List tunits = new ArrayList();
	private List bunits = new ArrayList();
	/**
	 * Non-XMLElement objects are dropped; an element named trans-unit or bin-unit must be an
	 * XLIFFUnit or BinaryUnit, or the cast throws ClassCastException.
	 */
	public void addChild(Object o) {
		if (o instanceof XMLElement) {
			XMLElement xml = (XMLElement)o;
			String name = xml.getName();
			if (name.equals("trans-unit")) {
				XLIFFUnit elem = (XLIFFUnit)xml;
				addTransUnit(elem);
			} else if (name.equals("bin-unit")) {
				BinaryUnit elem = (BinaryUnit)xml;
				addBinaryUnit(elem);
			} else {
				super.addChild(xml);
			}
		}
	}
	public List getGroups()
	{
		return getChildren("group");
	}
	public List getNotes()
	{
		return getChildren("note");
	}
	public void addTransUnit(XLIFFUnit tunit)
	{
		super.addChild(tunit);
		tunits.add(tunit);
	}
	/**
	 * The one index is applied to both lists, so it must be in range for each.
	 */
	public void addTransUnit(int i, XLIFFUnit tunit)
	{
		super.getChildren().add(i, tunit);
		tunits.add(i, tunit);
	}
	public void removeTransUnit(XLIFFUnit tunit)
	{
		super.removeChild(tunit);
		tunits.remove(tunit);
	}
	public void removeBinaryUnit(BinaryUnit bu)
	{
		super.removeChild(bu);
		bunits.remove(bu);
	}
	int getTUCount()
	{
		return tunits.size();
	}
	
	int getBUCount()
	{
		return bunits.size();
	}	
	
	public void addBinaryUnit(BinaryUnit bunit)
	{
		super.addChild(bunit);
		bunits.add(bunit);
	}
	/**
	 * Returns the internal list itself, so edits through it skip the general child list.
	 */
	public List getBinaryUnits()
	{
		return bunits;
	}	
	public List getTransUnits() 
	{
		return tunits;
	}

	public List getContextGroups()
	{
		return getChildren("context-group");
	}
	public boolean isBlock()
	{
		return true;
	}
	public List getCountGroups()
	{
		return getChildren("count-group");
	}				
}
