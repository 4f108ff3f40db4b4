/*
 * Paints split-pane dividers in a dark style: a glowing knob, a drag line that can ripple as a
 * sine wave, and hover highlighting. The divider built by createDefaultDivider assigns the shared
 * pulseTimer and vibrateTimer fields. setPulsing and setWaving only start or stop those timers, so
 * both must be called after the divider exists; the divider stops both while it is not displayable
 * and starts them again by those flags. Each timer tick changes animation state and calls
 * repaint, and paint reads that state together with dividerColor, dragLineColor and waving from
 * this class.
 */
package linguist.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JSplitPane;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class KodoSplitPaneUI extends BasicSplitPaneUI {

	/**
	 * Glow opacity and its direction, read and written by the divider from createDefaultDividerQ;
	 * the divider from createDefaultDivider keeps its own copies of these two.
	 */
	private float glowAlpha = 0.3f;
	private boolean fading = false;
	private final boolean isVertical;
	/**
	 * Read by the divider's paint to choose between a straight and a wavy drag line.
	 */
	private boolean waving = false;
	private boolean pulsing = false;
	private Color dividerColor;
	private Color dragLineColor;
	private Timer vibrateTimer;
	private Timer pulseTimer;

	public KodoSplitPaneUI(boolean isVertical) {

		this.isVertical = isVertical;
		dividerColor = new Color(20, 20, 20);
		dragLineColor = new Color(60, 60, 60);
	}

	/**
	 * vibrateTimer is only assigned when createDefaultDivider runs, so this must be called after
	 * the UI has created its divider.
	 */
	public void setWaving(boolean wave) {

		waving = wave;
		if (wave)
			vibrateTimer.start();
		else
			vibrateTimer.stop();
	}

	/**
	 * Same ordering rule as setWaving, since pulseTimer is also assigned by createDefaultDivider;
	 * the timer is created stopped, so the glow holds at 0.3 until this is called with true.
	 */
	public void setPulsing(boolean pulse) {

		pulsing = pulse;
		if (pulse)
			pulseTimer.start();
		else
			pulseTimer.stop();
	}

	public void setDividerColor(Color color) {

		this.dividerColor = color;
		// The drag line and the knob outline use a brighter shade of the chosen color, so both
		// follow every divider color change; color must not be null because brighter is called on
		// it.
		this.dragLineColor = dividerColor.brighter();
	}

	/**
	 * Creates a divider with a glowing, pulsing knob in the Kodo style.
	 */
	public BasicSplitPaneDivider createDefaultDividerQ() {

		return new BasicSplitPaneDivider(this) {

			private boolean hovering = false;
			// This timer is a field of the divider itself and not the outer pulseTimer, so
			// setPulsing has no effect on it; it runs while the divider is displayable.
			private final Timer pulseTimer = new Timer(40, e -> {
				// Glow moves between 0.2 and 0.6 in steps of 0.015 every 40 ms, about 27 ticks or
				// just over a second per sweep; clamping at either bound flips the direction.
				glowAlpha += fading ? -0.015f : 0.015f;
				if (glowAlpha >= 0.6f) {
					glowAlpha = 0.6f;
					fading = true;
				} else if (glowAlpha <= 0.2f) {
					glowAlpha = 0.2f;
					fading = false;
				}
				repaint();
			});

			{
				addMouseListener(new MouseInputAdapter() {
					@Override
					public void mouseEntered(MouseEvent e) {

						hovering = true;
						repaint();
					}

					@Override
					public void mouseExited(MouseEvent e) {

						hovering = false;
						repaint();
					}
				});
			}

			@Override
			public void addNotify() {

				super.addNotify();
				pulseTimer.start();
			}

			@Override
			public void removeNotify() {

				pulseTimer.stop();
				super.removeNotify();
			}

			@Override
			public void paint(Graphics g) {

				// Painting on a copy keeps the antialias hint and color changes off the caller's
				// Graphics; the copy is disposed at the end.
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				int w = getWidth();
				int h = getHeight();

				// Background
				g2.setColor(dividerColor);
				g2.fillRect(0, 0, w, h);

				// Knob
				int knobSize = 14;
				// Centers the knob; on a divider narrower than 14 px, x goes negative and the knob
				// overflows the divider's edges.
				int x = (w - knobSize) / 2;
				int y = (h - knobSize) / 2;

				// Alpha 0.2 to 0.6 maps to 51 to 153 out of 255.
				Color glow = new Color(255, 0, 60, (int) (glowAlpha * 255));
				g2.setColor(glow);
				// Glow ring extends 3 px beyond the knob on every side.
				g2.fillOval(x - 3, y - 3, knobSize + 6, knobSize + 6);

				if (hovering) {
					g2.setColor(new Color(255, 100, 100, 80));
					g2.fillOval(x - 2, y - 2, knobSize + 4, knobSize + 4);
				}

				g2.setColor(new Color(60, 60, 60));
				g2.fillOval(x, y, knobSize, knobSize);
				g2.setColor(new Color(100, 100, 100));
				g2.drawOval(x, y, knobSize, knobSize);

				g2.dispose();
			}
		};
	}

	@Override
	public BasicSplitPaneDivider createDefaultDivider() {

		return new BasicSplitPaneDivider(this) {

			// These fields shadow the outer fields of the same names, so the outer glowAlpha and
			// fading are never changed by this divider.
			private boolean hovering = false;
			private boolean dragging = false;
			private float glowAlpha = 0.3f;
			private boolean fading = false;
			private float phase = 0;
			private int bowOffset = 0;
			private Point lastDragPoint = null;

			{
				// Assigns the outer pulseTimer field so that setPulsing can control it; it is
				// created stopped.
				pulseTimer = new Timer(40, e -> {
					glowAlpha += fading ? -0.015f : 0.015f;
					if (glowAlpha >= 0.6f) {
						glowAlpha = 0.6f;
						fading = true;
					} else if (glowAlpha <= 0.2f) {
						glowAlpha = 0.2f;
						fading = false;
					}
					repaint();
				});

				// Each tick advances phase by 2, which shifts the wave by 20 px (phase times 10)
				// every 40 ms.
				vibrateTimer = new Timer(40, e -> {
					phase += 2.0f;
					repaint();
				});

				MouseInputAdapter mouseHandler = new MouseInputAdapter() {
					@Override
					public void mouseEntered(MouseEvent e) {

						hovering = true;
						repaint();
					}

					@Override
					public void mouseExited(MouseEvent e) {

						hovering = false;
						repaint();
					}

					@Override
					public void mousePressed(MouseEvent e) {

						dragging = true;
						lastDragPoint = e.getPoint();
					}

					@Override
					public void mouseReleased(MouseEvent e) {

						dragging = false;
						bowOffset = 0;
						repaint();
					}

					@Override
					public void mouseDragged(MouseEvent e) {
					}
				};

				addMouseListener(mouseHandler);
				// Also registered as a motion listener so that drag events reach the handler.
				addMouseMotionListener(mouseHandler);
			}

			@Override
			public void addNotify() {

				super.addNotify();
				if (pulsing)
					pulseTimer.start();
				if (waving)
					vibrateTimer.start();
			}

			@Override
			public void removeNotify() {

				pulseTimer.stop();
				vibrateTimer.stop();
				super.removeNotify();
			}

			private boolean isVerticalSplit() {

				return splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT;
			}

			@Override
			public void paint(Graphics g) {

				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int w = getWidth();
				int h = getHeight();

				// Background
				g2.setColor(dividerColor);
				g2.fillRect(0, 0, w, h);

				// Knob and glow
				int knobSize = 16;
				int x = (w - knobSize) / 2;
				int y = (h - knobSize) / 2;

				Color glow = new Color(255, 0, 60, (int) (glowAlpha * 255));
				g2.setColor(glow);
				// Outer glow ring reaches 6 px beyond the knob; the translucent pink ring that
				// follows is drawn only while the mouse is hovering.
				g2.fillOval(x - 6, y - 6, knobSize + 12, knobSize + 12);

				if (hovering) {
					g2.setColor(new Color(255, 100, 100, 80));
					g2.fillOval(x - 2, y - 2, knobSize + 4, knobSize + 4);
				}

				// Drag line, drawn as a sine wave while waving
				g2.setColor(dragLineColor);
				if (waving) {
					int amplitude = 2;
					int frequency = 15;
					int[] xPoints = new int[w];
					int[] yPoints = new int[w];

					for (int j = 0; j < w; j++) {
						xPoints[j] = j;
						// y = h/2 + sin((j + phase*10)/15)*2 swings about 2 px around the middle,
						// with a period of about 94 px. For example, h=10, j=0 and phase=0 give 5.
						// The int cast truncates toward zero.
						yPoints[j] = (int) (h / 2 + Math.sin((j + phase * 10) / frequency) * amplitude);
					}
					// Joins w points with w-1 segments, so a width of 0 or 1 draws nothing.
					for (int i = 0; i < w - 1; i++) {
						g2.drawLine(xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]);
					}
				} else {
					g2.drawLine(0, h / 2, w, h / 2);
				}

				// The two translates net out to (x, y), so the knob drawn at the origin lands
				// where the glow is centered.
				g2.translate(x + knobSize / 2, y + knobSize / 2);
				g2.translate(-knobSize / 2, -knobSize / 2);
				g2.setColor(new Color(30, 30, 30));
				g2.fillOval(0, 0, knobSize, knobSize);
				g2.setColor(dragLineColor);
				g2.drawOval(0, 0, knobSize, knobSize);

				g2.dispose();
			}
		};
	}

}
