/*
 * Describes a translatable segment: its plain source text, start and end positions, location and
 * segmentation rule, plus highlighting, writing target content and previewing.
 */
package linguist;

public interface Translatable {
	
	/**
	 * Returns just the source text, without formatted tags.
	 */
	String getSourceContent();

	int getStartPosition();

	int getEndPosition();
	
	void highlightSegment(int start, int end, String content) ;

	boolean setTargetContent(Project config);
	
	void preview(Project config, String language);
	
	String getLocation();
	/**
	 * returns the segmentation rule
	 */
	String getSegmentationRule();
	
}
