/*
 * Holds the HTML and CSS fragments that the UI joins together to render translation units, status
 * cells, glossary rows, match tags and chat text. Fragments built only from literals or Colors
 * values are fixed once when the class loads. The rest stay null until setStyles reads
 * AppPreferences and builds them, so setStyles must run after preferences load and before any view
 * reads those fields. Stored ARGB ints become "#rrggbb" text by hex-formatting them and dropping
 * the first two digits. Bar, row and cell colors are picked from the brightness of the foreground
 * color and from the background and alpha preferences.
 */
package linguist.ui;

import java.awt.Color;

import linguist.AppPreferences;

/**
 * Every member is static and shared by all callers, so one setStyles call restyles every view that
 * reads these fields afterwards.
 */
public class HTMLFormat
{
    /**
     * endHTML closes BODY and HTML together, so it pairs with both startBody and startHTML;
     * startTMXResultHTML shows the expected order, with a style head between the two openers.
     */
    public static String startHTML ="<HTML>";
    public static String startBody = "<BODY>";
    public static String endHTML = "</BODY></HTML>";
 //TABLE declares
    public static String startGrid = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=12 CELLPADDING=24>";
    public static String startGridAufoFlash = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=24 CELLPADDING=24>";
    public static String startStatusTable = "<TABLE WIDTH=50px BORDER=0 BORDERCOLOR=#000000 CELLSPACING=0 CELLPADDING=4>";
    public static String endTable = "</TABLE>";
    public static String sRow = "<TR>";
    public static String eRow = "</TR>";
    /**
     * Built from Colors.highlightColorHTML as it stands at class load; setStartMarkSpan recomputes
     * both after the highlight preference changes.
     */
    public static String startMarkSpan = "<span style=\"background:" + Colors.highlightColorHTML + "\">";
    public static String endMarkSpan =  "</span>";

    /**
     * Null until setStyles runs; then either a full-width cell with the computed row background
     * and a #9F9FA9 border, or, when alpha is set or no usable color results, a transparent cell
     * with the #FF6600 border.
     */
    public static String currentTUContentRightColumn;

    public static String currentTUContextRightColumn;

    /**
     * Fields that concatenate Colors values capture those values once when the class initializes;
     * later changes to Colors do not reach them unless they are reassigned.
     */
    public static String currentTUReviewLeftCol = "<TD BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: #FF6600'  VALIGN=CENTER ALIGN=LEFT>";
    public static String TURightColumn = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    public static String TUNotesColumn = "<TD WIDTH=100% COLSPAN=2 BORDER=0 COLOR=BLACK BGCOLOR=#90D3A7 VALIGN=TOP ALIGN=LEFT>";
    public static String TURightTargetNotesColumn = "<TD BORDER=0 COLOR=BLACK BGCOLOR=#90D3A7 VALIGN=TOP ALIGN=LEFT>";
    public static String TUAltTransColumn = "<TD COLSPAN=2 BORDER=0 COLOR=BLACK BGCOLOR=#F8DE16  VALIGN=TOP ALIGN=LEFT>";
    public static String TURightAltTransColumn = "<TD WIDTH=50% BORDER=0 COLOR=BLACK BGCOLOR=#F8DE16  VALIGN=TOP ALIGN=LEFT>";
    public static String TURightTargetAltTransColumn = "<TD BORDER=0 COLOR=BLACK BGCOLOR=#F8DE16 VALIGN=TOP ALIGN=LEFT>";
    public static String TURightColumnExact100;
    public static String TURightColumnExact101;
    public static String TURightColumnExact102;
    public static String TULeftColumn = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=RIGHT>";
    public static String TUContentRightColumn;
    public static String TUContentReviewColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    /**
     * Approved and rejected content cells share the review background and differ only in the color
     * of their 2px border.
     */
    public static String TUContentApprovedColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML+ "' VALIGN=CENTER ALIGN=LEFT>";
    public static String TUContentRejectedColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML+ "' VALIGN=CENTER ALIGN=LEFT>";
    public static String currentTUContentReviewColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=LEFT>";
    public static String TUReviewLeftCol = "<TD WIDTH=50% BORDER=0 BGCOLOR="+ Colors.reviewColorHTML +" VALIGN=CENTER ALIGN=LEFT>";

    /**
     * Status cells take 5% of the row width; each Current variant adds the same 2px #FF6600 border
     * that the other current-cell fragments carry.
     */
    public static String TUStatusColumn = "<TD WIDTH=5% VALIGN=TOP ALIGN=LEFT>";
    public static String TUStatusColumnCurrent = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=TOP ALIGN=LEFT>";
    public static String TUReviewStatusColumn =   "<TD WIDTH=5% style='border-width: 1px; border-style: solid; border-color: " + Colors.reviewColorHTML +"' BGCOLOR=" + Colors.reviewColorHTML +" VALIGN=TOP ALIGN=LEFT>";
    public static String TUReviewStatusColumnCurrent =  "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: #FF6600' BGCOLOR=" + Colors.reviewColorHTML +" VALIGN=TOP ALIGN=LEFT>";
    public static String TUApprovedStatusColumn = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML+ "' BGCOLOR=" + Colors.reviewColorHTML +" VALIGN=TOP ALIGN=LEFT>";
    public static String TURejectedStatusColumn = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML+ "' BGCOLOR=" + Colors.reviewColorHTML +" VALIGN=TOP ALIGN=LEFT>";
    public static String eCol = "</TD>";

    /**
     * Target-side fragments fill the whole cell width; the review, approved and rejected variants
     * repeat the source-side color scheme with centered status cells.
     */
    public static String startTableTarget = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=4 CELLPADDING=8>";
    public static String TUTargetLeftColumn;
    public static String TUTargetReviewLeftCol = "<TD WIDTH=100% BORDER=0 BGCOLOR="+ Colors.reviewColorHTML +" VALIGN=CENTER ALIGN=LEFT>";
    public static String TUTargetApprovedLeftCol = "<TD WIDTH=100% style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML+ "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";
    public static String TUTargetRejectedLeftCol = "<TD WIDTH=100% style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML+ "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";
    public static String TUTargetReviewStatusColumn =   "<TD style='border-width: 1px; border-style: solid; border-color: " + Colors.reviewColorHTML +"' BGCOLOR=" + Colors.reviewColorHTML +" VALIGN=TOP ALIGN=CENTER>";
    public static String TUTargetApprovedStatusColumn = "<TD style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML+ "' BGCOLOR=" + Colors.reviewColorHTML +" VALIGN=TOP ALIGN=CENTER>";
    public static String TUTargetRejectedStatusColumn = "<TD style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML+ "' BGCOLOR=" + Colors.reviewColorHTML +" VALIGN=TOP ALIGN=CENTER>";
    public static String TUTargetCurrentStatusColumn = "<TD style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=TOP ALIGN=CENTER>";
    public static String TUTargetStatusColumn = "<TD VALIGN=TOP ALIGN=CENTER>";

    public static String currentTUTargetLeftColumn;

    /**
     * Unlike currentTUTargetLeftColumn, this cell is a fixed literal and needs no setStyles call.
     */
    public static String currentTUTargeNoContentColumn = "<TD WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    public static String currentTUTargetRightCol = "<TD style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=RIGHT>";
    public static String currentTUTargetReviewLeftCol = "<TD style='border-width: 2px; border-style: solid; border-color: #FF6600' BGCOLOR="+ Colors.reviewColorHTML +"  VALIGN=CENTER ALIGN=LEFT>";

    /**
     * QA rows use fixed background colors that do not follow the theme or any preference.
     */
    public static String startTableQA = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=2>";
    public static String TULeftColQA = "<TD WIDTH=50% BORDER=0 BGCOLOR=#9C27B0 VALIGN=CENTER ALIGN=LEFT>";
    public static String TURightColQA = "<TD WIDTH=50% BORDER=0 BGCOLOR=#9C27B0 VALIGN=CENTER ALIGN=LEFT>";
    public static String TUStatusColQA = "<TD WIDTH=50% BGCOLOR=#92AD6F VALIGN=CENTER ALIGN=LEFT>";

    public static String startTableGlossary = "<TABLE ALIGN=CENTER WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=4>";
    public static String startTableStats2 = "<table width=100% BORDER=0 CELLSPACING=1 CELLPADDING=3 ALIGN=LEFT style='margin-bottom:20px'>";

    public static String AALeftCol = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    /**
     * Null until setStyles builds it from the bar colors, as are FMLeftCol2 and the other fields
     * declared without a value.
     */
    public static String AALeftCol2;

    public static String FMLeftCol = "<TD COLSPAN=2 WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    public static String FMLeftCol2;

 //alternating row colors for glossary
    public static String defaultRowLeftAlign2;
    public static String glossaryRowLeftAlign;
    public static String glossaryRowLeftAlign2;
    public static String glossaryShadeRowColor;
    public static String currentDictionaryLeftCol = "<TD VALIGN=CENTER ALIGN=LEFT>";
    public static String currentDictionaryLeftCol2;

    /**
     * Opened by setStyles with styles embedded, so it reflects font settings only as of the last
     * setStyles call.
     */
    public static String startTMXResultHTML;
    public static String htmlBackgroundColor;
    public static String htmlForegroundColor;
    public static String noMatchColorHTML;
    public static String punctuationDifferenceColorHTML;
    public static String matchColorHTML;
    public static String matchColorHTML2;

    public static String matchColorHTMLNoMT;
    /**
     * subStart and subEnd wrap text in a bold sup element whose color depends on pforeground.
     */
    public static String subStart;
    public static String subEnd;

    public static String barBackgroundColor;
    public static String barFontColor;
    public static String barBackgroundHitsColor;

    public static String match100SDL;
    public static String matchFuzzySDL;

    public static String match100;
    public static String match101;
    public static String match102;
    public static String matchMT;

    public static String matchHT;
    public static String matchFuzzy;
    public static String matchAA;
    public static String divFilteredTU;
    public static String styles;
    public static String glossaryStyles;
    public static String projectStyles;
    public static String testStyles;
    public static String matchboardStyles;
    public static String chatStyles;
    public static String toolBarColorHTML;
    public static String linkHTMLColor;

    /**
     * Rebuilds every preference-dependent fragment in one pass; later steps read fields set by
     * earlier ones, so the order of the blocks below matters.
     */
    public static void setStyles(){
        String scrollBarCSS = "";
        // The selection rule and the dark-theme scrollbar rules are used only in chatStyles.
        String selectionCSS = "::selection { background: #82436F; color: #ffffff; } ";

        // theme must be non-null here, since equals is called on it; any value other than "Dark"
        // takes the light branch.
        if (AppPreferences.theme.equals("Dark")) {
            linkHTMLColor = "#" + "FFA07A";
            scrollBarCSS = "::-webkit-scrollbar { width: 14px; } ::-webkit-scrollbar-track { background: #2b2b2b; } ::-webkit-scrollbar-thumb { background: #4e4e4e; border-radius: 10px; border: 3px solid #2b2b2b; } ::-webkit-scrollbar-thumb:hover { background: #606060; } ";
        } else {
            // Worked example: 0xFF00715F formats as "ff00715f", and dropping two digits gives
            // "#00715f".
            linkHTMLColor =  "#" + Integer.toHexString(0xFF00715F).substring(2);
        }

        String weight;

        // mbfontstyle value 1 means bold; any other value means normal, and the weight is used
        // only in matchboardStyles.
        if (AppPreferences.mbfontstyle == 1)
            weight = "bold";
        else
            weight = "normal";

        // Hex-format then substring(2) removes the alpha byte: 0xFF1A2B3C becomes "ff1a2b3c", then
        // "1a2b3c". Links here are one point smaller than table text, so fontsize 12 gives 11pt
        // links.
        styles = "<head><style type=\"text/css\"> table, td { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) +"; font-size: " + Integer.toString(AppPreferences.fontsize) + "pt; font-family: " + AppPreferences.fontname + "; } a[href] { color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "; font-size: " + Integer.toString(AppPreferences.fontsize-1) + "pt; font-family: " + AppPreferences.fontname + "; text-decoration: none; }</style></head>";
        // projectStyles and testStyles take the t-prefixed font preferences and linkHTMLColor
        // rather than linkColor; testStyles differs only in using tfontsize2.
        projectStyles = "<head><style type=\"text/css\"> table, td { color: #" + Integer.toHexString(AppPreferences.tforeground).substring(2) +"; font-size: " + Integer.toString(AppPreferences.tfontsize) + "pt; font-family: " + AppPreferences.tfontname + "; } a[href] { color: " + linkHTMLColor + "; font-size: " + Integer.toString(AppPreferences.tfontsize) + "pt; font-family: " + AppPreferences.tfontname + "; text-decoration: none; }</style></head>";
        testStyles = "<head><style type=\"text/css\"> table, td { color: #" + Integer.toHexString(AppPreferences.tforeground).substring(2) +"; font-size: " + Integer.toString(AppPreferences.tfontsize2) + "pt; font-family: " + AppPreferences.tfontname + "; } a[href] { color: " + linkHTMLColor + "; font-size: " + Integer.toString(AppPreferences.tfontsize2) + "pt; font-family: " + AppPreferences.tfontname + "; text-decoration: none; }</style></head>";
        // chatStyles is a bare style element with no head, uses px rather than pt, and sizes links
        // two below tfontsize, so tfontsize 14 gives 12px links.
        chatStyles = "<style id=\"jfx-style\"> " + selectionCSS + scrollBarCSS + "body { margin: 10px 35px 20px 20px; background: #" + Integer.toHexString(AppPreferences.background).substring(2) + "; color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) +"; font-size: " + Integer.toString(AppPreferences.tfontsize) + "px; font-family: " + AppPreferences.fontname + "; } a[href] { color: " + linkHTMLColor + "; font-size: " + Integer.toString(AppPreferences.tfontsize-2) + "px; font-family: " + AppPreferences.fontname + " }#user { color: " + linkHTMLColor + "; font-size: " + Integer.toString(AppPreferences.tfontsize) + "px; font-family: " + AppPreferences.fontname + "; line-height: 1.5; padding: 0px 20px 0px 20px; } #chat { font-size: " + Integer.toString(AppPreferences.tfontsize) + "px; font-family: " + AppPreferences.fontname + "; line-height: 1.5; box-shadow: 0 4px 10px rgba(0,0,0,0.25), 0 0 5px rgba(0,0,0,0.1); padding: 1px 20px 1px 20px; }</style>";
        // glossaryStyles and matchboardStyles add div and an altHref class in the plain text
        // color; matchboardStyles uses the mb font preferences and the chosen weight.
        glossaryStyles = "<head><style type=\"text/css\"> table, td, div { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) +"; font-size: " + Integer.toString(AppPreferences.fontsize) + "pt; font-family: " + AppPreferences.fontname + "; } a[href] { color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "; font-size: " + Integer.toString(AppPreferences.fontsize) + "pt; font-family: " + AppPreferences.fontname + "; text-decoration: none; } .altHref { color: #"+ Integer.toHexString(AppPreferences.foreground).substring(2) +"; font-size: " + Integer.toString(AppPreferences.fontsize) + "pt; font-family: " + AppPreferences.fontname + "; text-decoration: none; } </style></head>";
        matchboardStyles = "<head><style type=\"text/css\"> table, td, div { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) +"; font-size: " + Integer.toString(AppPreferences.mbfontsize) + "pt; font-weight: " + weight + "; font-family: " + AppPreferences.mbfontname + "; } a[href] { color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "; font-size: " + Integer.toString(AppPreferences.mbfontsize) + "pt; font-weight: " + weight + "; font-family: " + AppPreferences.mbfontname + "; text-decoration: none; } .altHref { color: #"+ Integer.toHexString(AppPreferences.foreground).substring(2) +"; font-size: " + Integer.toString(AppPreferences.mbfontsize) + "pt; font-weight: " + weight + "; font-family: " + AppPreferences.mbfontname + "; text-decoration: none; } </style></head>";

        // Only an exact match with opaque black's RGB value selects plain red; every other
        // pforeground gets the lighter #ff6666.
        if (AppPreferences.pforeground == Color.black.getRGB()) {
            subStart = "<sup style=\"color:red;font:bold;font-size:" + Integer.toString(AppPreferences.tfontsize-1) + "pt\">";
        } else {
            subStart = "<sup style=\"color:#ff6666;font:bold;font-size:" + Integer.toString(AppPreferences.tfontsize-1) + "pt\">";
        }

        subEnd = "</sup>";
        // bordered span marking a filtered TU
        divFilteredTU = "<span style='border-width: 1px; border-style: solid; border-color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "' align=right>";


        // All match tags are white text on a colored background at one point below tfontsize; the
        // two SDL tags use fixed colors, the rest use Colors values.
        match100SDL =  "<span style=\"color:white;background:black;font-size:"+Integer.toString(AppPreferences.tfontsize-1)+"pt\">";
        matchFuzzySDL = "<span style=\"color:white;background:#e60000;font-size:"+Integer.toString(AppPreferences.tfontsize-1)+"pt\">";

        match100 =  "<span style=\"color:white;background:" + Colors.colorMemoryExactMatchHTML + ";font-size:"+Integer.toString(AppPreferences.tfontsize-1)+"pt\">";
        match101 =  "<span style=\"color:white;background:" + Colors.colorMemoryContextMatchHTML + ";font-size:"+Integer.toString(AppPreferences.tfontsize-1)+"pt\">";
        match102 =  "<span style=\"color:white;background:" + Colors.colorMemoryContextMatchHTML + ";font-size:"+Integer.toString(AppPreferences.tfontsize-1)+"pt\">";
        matchMT = "<span style=\"color:white;background:" + Colors.colorMTHTML +";font-size:"+Integer.toString(AppPreferences.tfontsize-1)+"pt\">";

        matchHT = "<span style=\"color:white;background:" + Colors.colorGlossaryHTML + ";font-size:"+Integer.toString(AppPreferences.tfontsize-1)+"pt\">";
        matchFuzzy = "<span style=\"color:white;background:" + Colors.colorFuzzyMatch +";font-size:"+Integer.toString(AppPreferences.tfontsize-1)+"pt\">";
        matchAA = "<span style=\"color:white;background:" + Colors.colorTRHTML + ";font-size:"+Integer.toString(AppPreferences.tfontsize-1)+"pt\">";
        Color fontColor = new Color(AppPreferences.foreground);
        // perceived brightness of the font color
        int grey = (int) (fontColor.getRed()*0.299 + fontColor.getGreen()*0.587 + fontColor.getBlue()*0.114);

        // Worked example: foreground 0xFF000000 gives grey 0, below 140, so bars get light
        // backgrounds; 0xFFA0A0A0 gives about 160 and takes the dark ones. Both branches use the
        // foreground itself as the bar font color.
        if (grey < 140) {
            Color c = new Color(AppPreferences.foreground);
            barFontColor = "#" + Integer.toHexString(c.getRGB()).substring(2);
            barBackgroundColor = "#DDDDDD";
            barBackgroundHitsColor = "#EEEEEE";
            glossaryShadeRowColor = "#EEEEEE";
        } else {
            Color c = new Color(AppPreferences.foreground);
            barFontColor = "#" + Integer.toHexString(c.getRGB()).substring(2);
            barBackgroundColor = "#444444";
            barBackgroundHitsColor = "#222222";
            glossaryShadeRowColor = "#111111";
        }

        // Must follow the brightness block, because its border uses barBackgroundColor.
        defaultRowLeftAlign2 = "<TD WIDTH=50% style='border-width: 1px; border-style: solid; border-color: " + barBackgroundColor + "' VALIGN=CENTER ALIGN=LEFT>";

        // With shading off both alternating fields hold the same bordered cell, so all glossary
        // rows look alike; with it on, the second field adds the shade background and bar font
        // color.
        if (!AppPreferences.shadeGlossaryRows) {
            glossaryRowLeftAlign = defaultRowLeftAlign2;
            glossaryRowLeftAlign2 = defaultRowLeftAlign2;

        } else {

            glossaryRowLeftAlign = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
            glossaryRowLeftAlign2 = "<td WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT" +
                    " style='background:" + glossaryShadeRowColor + ";" +
                    "color:" + barFontColor + "'>";
        }

        // This dictionary cell is always shaded, whatever shadeGlossaryRows says.
        currentDictionaryLeftCol2 = "<td BORDER=0 VALIGN=CENTER ALIGN=LEFT " +
        "style='background:" + glossaryShadeRowColor + ";" +
        "color:" + barFontColor + "'>";

        AALeftCol2 = "<td WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT style='border-width: 1px; border-style: solid; border-color:" + barBackgroundColor + ";color:" + barFontColor + "'>";
        FMLeftCol2 = "<td COLSPAN=2 WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT style='border-width: 1px; border-style: solid; border-color: " + barBackgroundColor + "'>";

        // Embeds styles, so it must be built after styles; it opens HTML, BODY and a TABLE and
        // closes none of them.
        startTMXResultHTML = "<HTML>" + styles +  "<BODY><TABLE align=center WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLPADDING=2 CELLSPACING=2>";

        String htmlColorFont;

        // -1 means unset and falls back to red, as does any value whose hex text is two digits or
        // fewer; for example 0 formats as "0" and yields red.
        if (AppPreferences.noMatchColorFont != -1) {
            htmlColorFont = Integer.toHexString(AppPreferences.noMatchColorFont);

            if (htmlColorFont.length() > 2)
                htmlColorFont = "#" + htmlColorFont.substring(2);

            else
                htmlColorFont = "red";

        } else
            htmlColorFont = "red";

        // Both spans share the no-match font color; the style attribute is written without quotes.
        noMatchColorHTML = "<span style=text-decoration:line-through;color:" + htmlColorFont + ">";
        punctuationDifferenceColorHTML = "<span style=text-decoration:underline;color:" + htmlColorFont + ">";

        String htmlColor;

        // The two match backgrounds use the same rule as the font color: -1 or short hex text
        // falls back to white.
        if (AppPreferences.matchColor != -1) {
            htmlColor = Integer.toHexString(AppPreferences.matchColor);

            if (htmlColor.length() > 2)
                htmlColor = "#" + htmlColor.substring(2);

            else
                htmlColor = "white";

        } else
            htmlColor = "white";

        String htmlColor2;

        if (AppPreferences.matchColor2 != -1) {
            htmlColor2 = Integer.toHexString(AppPreferences.matchColor2);

            if (htmlColor2.length() > 2)
                htmlColor2 = "#" + htmlColor2.substring(2);

            else
                htmlColor2 = "white";

        } else
            htmlColor2 = "white";


        // Reuses htmlColorFont, so the no-match spans above must already be built or they would
        // pick up the match font color.
        if (AppPreferences.matchColorFont != -1) {
            htmlColorFont = Integer.toHexString(AppPreferences.matchColorFont);

            if (htmlColorFont.length() > 2)
                htmlColorFont = "#" + htmlColorFont.substring(2);
            else
                htmlColorFont = "white";

        } else
            htmlColorFont = "white";

        matchColorHTML = "<span style=background:" + htmlColor + ";color:" + htmlColorFont + ">";
        matchColorHTML2 = "<span style=background:" + htmlColor2 + ";color:" + htmlColorFont + ">";

        // Same colors as matchColorHTML plus the notranslate class.
        matchColorHTMLNoMT = "<span class=\"notranslate\" style=background:" + htmlColor + ";color:" + htmlColorFont + ">";


        // tbackground2 and tforeground2 both fall back to white when unset or too short.
        if (AppPreferences.tbackground2 != -1) {

            String s = Integer.toHexString(AppPreferences.tbackground2);

            if (s.length() > 2)
               htmlBackgroundColor = "#" + s.substring(2);

            else
               htmlBackgroundColor = "white";

        } else
           htmlBackgroundColor = "white";


        if (AppPreferences.tforeground2 != -1) {

           String s = Integer.toHexString(AppPreferences.tforeground2);

          if (s.length() > 2)
               htmlForegroundColor = "#" + s.substring(2);

           else
               htmlForegroundColor = "white";

        } else
           htmlForegroundColor = "white";

        // c starts as the background preference and is changed only when no alpha value is set.
        int c = AppPreferences.background;

        if (AppPreferences.alpha == -1) //only if no alpha being set
        {
           //pick a row color when the background value is 0
           if (c == 0) {

               // Worked example: with linkColor -256, c becomes 0xFF262626, otherwise 0xFFEAEAEA.
               if (AppPreferences.linkColor == -256)//yellow link
                   c = 0xFF262626;
               else
                   c = 0xFFEAEAEA;

           }
           //otherwise darken the row background slightly
           else if (c != 0) {
               // If darker returns null, c keeps the undarkened background.
               Color col = new Color(c);
               col = GridPanel.darker(col, .92);

               if (col != null)
                   c = col.getRGB();
           }

        }

        // Assigned only when a value is set; with -1 it keeps its previous value, which is null
        // before the first assignment.
        if (AppPreferences.toolBarsBackground != -1) {

            String s = Integer.toHexString(AppPreferences.toolBarsBackground);

            if (s.length() > 2)
                toolBarColorHTML = "#" + s.substring(2);

            else
                toolBarColorHTML = "#444444";

        }

        // Worked example: c 0xFFEAEAEA formats as "ffeaeaea", giving the row color "#eaeaea".
        String hex = Integer.toHexString(c);
        String borderColor = "#9F9FA9";

        // A set alpha always yields the transparent cells, even though c still holds the raw
        // background.
        if (hex.length() > 2 && AppPreferences.alpha == -1) {

            String numberBarColorHTML = "#" + hex.substring(2);
            TUContentRightColumn = "<TD WIDTH=100% BGCOLOR=" + numberBarColorHTML+ " BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
            currentTUContentRightColumn = "<TD WIDTH=100% BGCOLOR=" + numberBarColorHTML + " style='border-width: 1px; border-style: solid; border-color: " + borderColor + "' VALIGN=CENTER ALIGN=LEFT>";

        } else {
            TUContentRightColumn = "<TD WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
            currentTUContentRightColumn = "<TD WIDTH=100% style='border-width: 1px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=LEFT>";
        }
    }

    /**
     * Call this after highlightColor changes; it also writes the shared Colors.highlightColorHTML,
     * so other readers of that field see the new value.
     */
    public static void setStartMarkSpan(){
        Colors.highlightColorHTML = "#" + Integer.toHexString(AppPreferences.highlightColor).substring(2);
        startMarkSpan = "<span style=\"background:" + Colors.highlightColorHTML +"\">";
    }
}
