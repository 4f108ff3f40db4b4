package linguist.xliff;

public class XLIFFUnit extends linguist.DefaultXMLElement {
    public XLIFFUnit(int a0, int a1, int a2, int a3) {}
    public boolean bookmark;
    public boolean current;
    public boolean edited;
    public boolean first;
    public boolean locked;
    public int missed;
    public linguist.xliff.XLIFFUnit nextTU;
    public boolean number;
    public linguist.xliff.XLIFFUnit previousTU;
    public boolean propagate;
    public boolean repetition;
    public boolean translate;
    public void addContext(String a0, String a1) {}
    public java.util.List getAltTrans() { return null; }
    public String getContext() { return null; }
    public java.util.List getContextGroups() { return null; }
    public int getFileID() { return 0; }
    public int getMatch() { return 0; }
    public int getMatchType() { return 0; }
    public java.util.List getNotes() { return null; }
    public int getProjectID() { return 0; }
    public String getSegmentUnconfirmed() { return null; }
    public linguist.XMLElement getSource() { return null; }
    public String getSourceString() { return null; }
    public String getSourceText() { return null; }
    public int getState() { return 0; }
    public linguist.XMLElement getTarget() { return null; }
    public String getTargetString() { return null; }
    public String getTargetText() { return null; }
    public String getTargetXMLText() { return null; }
    public int getUnitID() { return 0; }
    public int getUnitNumber() { return 0; }
    public void join(boolean a0) {}
    public void removeMatch(boolean a0) {}
    public void removeMrkTagComment(linguist.XMLElement a0) {}
    public void removeNote(linguist.DefaultXMLElement a0) {}
    public void setIncorrectAnswer(String a0) {}
    public void setLock(boolean a0, boolean a1) {}
    public void setMatch(int a0, int a1, boolean a2) {}
    public void setNotes(java.util.List a0) {}
    public void setPropagation(boolean a0, boolean a1) {}
    public void setSDLComment(linguist.DefaultXMLElement a0) {}
    public void setSDLStatus(String a0) {}
    public void setSegmentUnconfirmed(Object a0) {}
    public void setSource(linguist.XMLElement a0) {}
    public void setState(int a0) {}
    public void setTarget(linguist.XMLElement a0) {}
    public void setUnitNumber(int a0) {}
    public void updateParentTargetSegment() {}
}
