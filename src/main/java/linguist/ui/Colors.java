/*
 * Holds shared colors as static fields, mostly HTML color strings for markup. Some are derived
 * from AppPreferences once, when the class is first initialized, so later preference changes are
 * not seen here.
 */
package linguist.ui;

import java.awt.Color;

import linguist.AppPreferences;

public class Colors {

	public static boolean termBorderBright;
	public static Color colorSearchBar = new Color(AppPreferences.searchBarBackground);
	public static Color colorSelectedTab = new Color(AppPreferences.searchBarBackground);
	
	private static Color iconsColor;
	
	public static String colorResourcesHTML = "#0074CC";
    public static String colorFuzzyMatch = "#0074CC";
    public static String colorMTHTML = "329260";
    public static String colorProjectHTML = "#0074CC";
    public static String colorMemoryHTML = "#0074CC";
    public static String colorMemoryExactMatchHTML = "#0074CC";
    public static String colorMemoryContextMatchHTML = "#0074CC";
    public static String colorGlossaryHTML = "#0074CC";
    public static String colorTRHTML = "#0074CC";
    public static String colorDSTHTML = "#0074CC";
    public static String colorProZ = "#0074CC";
    public static String colorProZ2 = "#D85D00";
	
	/**
	 * Drops the alpha byte from an ARGB int: an opaque 0xFF3366CC becomes "ff3366cc" and then
	 * "#3366cc".
	 */
	public static String reviewColorHTML = "#"+Integer.toHexString(AppPreferences.toolBarsBackground).substring(2);
	public static String approvedColorHTML = "green";
	public static String rejectedColorHTML = "red";
	public static String highlightColorHTML = "#"+Integer.toHexString(AppPreferences.highlightColor).substring(2);
	public static String trackingAddColorHTML = "#"+Integer.toHexString(AppPreferences.trackingAddColor).substring(2);
	public static String trackingDeleteColorHTML = "#"+Integer.toHexString(AppPreferences.trackingDeleteColor).substring(2);
	
	/**
	 * The color is created on the first call from AppPreferences.iconsColor and cached; later
	 * calls return the same object even if the preference changes.
	 */
	public static Color getIconsColor(){
		if (iconsColor == null)
			iconsColor = new Color(AppPreferences.iconsColor);
		return iconsColor;
	}
}
