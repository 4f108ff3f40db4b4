/*
 * A border that paints a rounded outline in one color over a wider stroke in a background color.
 * The wider stroke covers the square corners outside the curve. Insets come from insetThickness,
 * and both strokes scale with thickness.
 */
package linguist.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.border.Border;

public class RoundedBorder implements Border {

	Color color = new Color(250, 250, 250);
	Color background = new Color(255, 255, 255);
	Stroke smallStroke = new BasicStroke(4);
	Stroke largeStroke = new BasicStroke(15);
	int thickness = 4;
	int insetThickness = 5;
	/**
	 * Built from the default of 5, so the three-argument constructor always gives 5 px insets; the
	 * same Insets object is returned on every call.
	 */
	Insets insets = new Insets(insetThickness, insetThickness, insetThickness, insetThickness);

	public RoundedBorder(Color color, Color background, int thickness) {

		smallStroke = new BasicStroke(thickness);
		this.color = color;
		this.background = background;
		// The background stroke is twice the outline width, so thickness 4 gives 8; the
		// four-argument constructor adds 2 more, giving 10.
		largeStroke = new BasicStroke(thickness * 2);
		this.thickness = thickness;
	}

	public RoundedBorder(Color color, Color background, int thickness, int insetThickness) {

		this.insetThickness = insetThickness;
		insets = new Insets(insetThickness, insetThickness, insetThickness, insetThickness);
		smallStroke = new BasicStroke(thickness);
		this.color = color;
		this.background = background;
		largeStroke = new BasicStroke(thickness * 2 + 2);
		this.thickness = thickness;
	}

	@Override
	public boolean isBorderOpaque() {

		return true;
	}

	@Override
	public Insets getBorderInsets(Component c) {

		return insets;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

		Graphics2D g2 = (Graphics2D) g;
		Stroke oldStroke = g2.getStroke();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2.setColor(background);
		g2.setStroke(largeStroke);
		// Drawn first and centered on the edge, so half the stroke falls outside the bounds and
		// half inside, hiding whatever lies under the corners.
		g2.drawRoundRect(x - 1, y - 1, width + 1, height + 1, 10, 10);

		// set correct color for the border
		g2.setStroke(smallStroke);
		g2.setColor(color);
		g2.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 10, 10);
		// Antialiasing is switched off again because g is the caller's Graphics, not a copy.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setStroke(oldStroke);

		g.getClipBounds();
	}

}
