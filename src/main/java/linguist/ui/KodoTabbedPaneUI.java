/*
 * Gives tabbed panes a dark look: rounded tab backgrounds, a red glow strip under the selected
 * tab, plain-colored titles, and no tab or content borders. Insets set in installDefaults shape
 * the tab layout, and the base UI calls the paint overrides once per tab. A breathing timer can
 * move breathingAlpha back and forth and repaint the whole pane.
 */
package linguist.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Timer;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class KodoTabbedPaneUI extends BasicTabbedPaneUI {

	// --- Kodo Dark Color Palette ---
	private final Color tabBackground = new Color(84, 84, 84);
	private final Color tabBackgroundSelected = new Color(64, 64, 64);
	private final Color tabForeground = new Color(225, 225, 225);
	private final Color tabForegroundSelected = new Color(225, 225, 225);
	private final Color selectedTabAccent = new Color(0xFF0000);

	/**
	 * Value and direction of the breathing animation, changed only by the timer's ticks.
	 */
	private boolean increasing = true;
	private float breathingAlpha = 0.3f;

	private Timer breathingTimer;

	@Override
	protected void installDefaults() {

		super.installDefaults();
		// Sets 10 px of padding on either side of the tab row, a 1 px top content inset, and 20 px
		// of horizontal padding around titles.
		tabAreaInsets = new Insets(4, 10, 0, 10);
		contentBorderInsets = new Insets(1, 0, 0, 0); // hide top border between tabs & content
		tabInsets = new Insets(8, 20, 8, 20);
	}

	private void startBreathingAnimation() {

		// Ticks of 0.01 every 60 ms move the alpha between about 0.3 and 0.6, roughly 30 ticks or
		// 1.8 s each way. The bound is checked after the step, so float rounding can carry the
		// value just past a bound. Each tick repaints the entire tab pane.
		breathingTimer = new Timer(60, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				if (increasing) {
					breathingAlpha += 0.01f;
					if (breathingAlpha >= 0.6f)
						increasing = false;
				} else {
					breathingAlpha -= 0.01f;
					if (breathingAlpha <= 0.3f)
						increasing = true;
				}
				tabPane.repaint();
			}
		});
		breathingTimer.start();
	}

	@Override
	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
			boolean isSelected) {

		Graphics2D g2 = (Graphics2D) g;
		// The hint is set on the Graphics passed in rather than on a copy, so it stays on for the
		// rest of that paint pass.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The top is pushed down 2 px while the bottom stays at y+h; corner arcs are 14 px.
		Shape tabShape = new RoundRectangle2D.Float(x, y + 2, w, h - 2, 14, 14);

		if (isSelected) {
			// Fill tab fully
			g2.setColor(tabBackgroundSelected);
			g2.fill(tabShape);

			// Accent glow at bottom
			GradientPaint glow = new GradientPaint(x, y + h - 4, selectedTabAccent, x, y + h,
					new Color(255, 60, 60, 0));
			g2.setPaint(glow);
			g2.fillRect(x + 10, y + h - 4, w - 20, 4);
		} else {
			g2.setColor(tabBackground);
			g2.fill(tabShape);
		}
	}

	/**
	 * Left empty so no tab outlines are drawn.
	 */
	@Override
	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
			boolean isSelected) {

	}

	@Override
	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
	}

	@Override
	protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, String title,
			Rectangle textRect, boolean isSelected) {

		g.setFont(font);
		g.setColor(isSelected ? tabForegroundSelected : tabForeground);
		// Baseline is the text rectangle's top plus the font ascent; no mnemonic underline is
		// drawn.
		g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
	}

}
