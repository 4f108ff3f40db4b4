package linguist;

public class Project {
    public Project(linguist.MainView a0, String a1) {}
    public boolean filter;
    public boolean glue;
    public boolean hasSDLTargetSegments;
    public int mode;
    public boolean sdlxliffFile;
    public boolean superglue;
    public static String userProjectName;
    public void addContent(String a0) {}
    public void cancelGluedWorkflows() {}
    public void cancelReviewMode() {}
    public void checkSourceFilesReferences() {}
    public boolean checkTagsQA() { return false; }
    public void chooseFile() {}
    public void closeTest() {}
    public void continueTest() {}
    public void createFile(boolean a0) {}
    public void edit(String a0) {}
    public void edit(String a0, int a1) {}
    public void editCurrent() {}
    public void editFirst() {}
    public void editLast() {}
    public void exportProject(int a0) {}
    public int getAnswerStatus() { return 0; }
    public int getCurrentUnitsNumber() { return 0; }
    public java.util.LinkedHashMap<String,String> getDocumentFilters() { return null; }
    public java.util.List getFilesFilter() { return null; }
    public int getLibreOfficeMode() { return 0; }
    public java.util.Locale getLocale() { return null; }
    public String getName() { return null; }
    public String getPackagePath() { return null; }
    public java.util.List getProjectFiles() { return null; }
    public static java.util.List getProjectMemory() { return null; }
    public String getProjectPath() { return null; }
    public java.util.List getProjects() { return null; }
    public java.util.Locale getSrcLocale() { return null; }
    public static linguist.Tag getTag(String a0) { return null; }
    public java.util.List getTags() { return null; }
    public String getTagsXML(String a0, boolean a1) { return null; }
    public linguist.Translatable getTranslatable() { return null; }
    public linguist.Translatable getTranslatable(linguist.xliff.XliffFile a0) { return null; }
    public linguist.xliff.XLIFF getXLIFF() { return null; }
    public void initWorkflow(linguist.Workflow a0) {}
    public boolean isQAFilterWorkflow() { return false; }
    public boolean loadGlueProject(java.io.File a0) { return false; }
    public boolean loadProject(java.io.File a0) { return false; }
    public boolean makeZippedCTProject(java.io.File a0) { return false; }
    public boolean makeZippedSDLProject(java.io.File a0) { return false; }
    public void newTest(int a0) {}
    public void nextTUS() {}
    public void openSkeleton(linguist.xliff.XliffFile a0) {}
    public void previousTUS() {}
    public void refreshView() {}
    public void removeAllFiles() {}
    public void removeCorrectAnswers() {}
    public void removeFile(linguist.xliff.XliffFile a0) {}
    public void removeWorkflow() {}
    public void resetFileIDs() {}
    public void resetUnitsIDs() {}
    public void returnToTest() {}
    public void saveProject(boolean a0) {}
    public void saveProject(String a0) {}
    public void saveProjectAs() {}
    public void searchProjectFile(String a0, String a1, int a2) {}
    public void setAnswerStatus(int a0) {}
    public void setClosed(boolean a0) {}
    public void setCurrentTUIndexNoFilter(int a0) {}
    public void setGluedWorkflow(boolean a0) {}
    public void setName(String a0) {}
    public void setPreviewReference(String a0, String a1) {}
    public void setSuperGluedWorkflow(boolean a0) {}
    public void setTitleFocusTab(String a0) {}
    public void setTitleForUnit(int a0) {}
    public void setTitleSession(String a0) {}
    public void setViewContent(String a0, boolean a1) {}
    public void setXLIFF(linguist.xliff.XLIFF a0) {}
    public void setXLIFF(int a0) {}
    public void showFiles() {}
    public void skipAnswer(boolean a0) {}
    public void splitSegment(int a0, int a1) {}
    public void startTest() {}
    public void updateProjectLanguages() {}
    public void updateViewMode(int a0) {}
    public void viewRange(int a0, int a1) {}
}
