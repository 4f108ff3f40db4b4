/*
 * Caret whose selection highlight always uses one painter, built once from
 * AppPreferences.selection when the class loads and shared by every instance.
 */
package linguist.ui;

import java.awt.Color;

import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import linguist.AppPreferences;

/**
 * Implements a caret that paints the selected text with the selection color from the preferences,
 * using a DefaultHighlighter.DefaultHighlightPainter.
 * 
 */
public class HighlightCaret extends DefaultCaret
{	
	// The selection highlight painter
	private static final Highlighter.HighlightPainter focusedPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(AppPreferences.selection));

	
	// For serialization only
	private static final long serialVersionUID = 1L;

	public HighlightCaret() 
	{
		// The caret blinks every 500 milliseconds.
		setBlinkRate(500);
	}

	// Selection painting
	protected Highlighter.HighlightPainter getSelectionPainter()
    {		
		// The same shared painter is returned on every call, in place of the default painter,
		// which follows the component's selection color.
		return focusedPainter;
	}
	
	
}
