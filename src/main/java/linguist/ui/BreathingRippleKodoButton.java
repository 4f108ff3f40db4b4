/*
 * Self-painted dark button that adds a ripple ring at the press point and leaves its pulse and
 * breathing animations to the caller. The mouse listener only tracks hover and press and starts
 * the ripple. startPulse and stopPulse are public here; they set the pulsing flag and run the
 * timer that moves the highlight band. Each timer tick changes one group of fields and repaints.
 * paintComponent then combines the state color, the band when pulsing or hovered, the ripple ring
 * and the centered text.
 */
package linguist.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.Timer;

public class BreathingRippleKodoButton extends JButton {

	private boolean hovered = false;
	private boolean pressed = false;

	private float glowAlpha = 0.2f;
	private boolean increasingGlow = true;
	private Timer breathingTimer;

	private Timer pulseTimer;
	private int pulseOffset = 0;

	private Timer rippleTimer;
	private int rippleRadius = 0;
	private float rippleAlpha = 1f;
	/**
	 * True from a press until the ripple's alpha reaches zero; paintComponent draws the ring only
	 * while this is set.
	 */
	private boolean rippling = false;
	private Point rippleCenter = null;

	/**
	 * Set by startPulse and cleared by stopPulse, independently of hovered; the band shows while
	 * either of them is true.
	 */
	private boolean pulsing = false;
	/**
	 * Idle background color, filled in by the setBackground override rather than by the
	 * component's background property.
	 */
	private Color baseColor;

	public BreathingRippleKodoButton(String text) {
		super(text);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setBorderPainted(false);
		setForeground(new Color(210, 210, 210));
		setBackground(new Color(60, 60, 60));
		setFont(new Font("SansSerif", Font.PLAIN, 14));
		setCursor(new Cursor(Cursor.HAND_CURSOR));

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				hovered = true;
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hovered = false;
				repaint();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				pressed = true;
				triggerRipple(e.getPoint());
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				pressed = false;
				repaint();
			}
		});
	}

	@Override
	public void setBackground(Color color) {
		// Super is not called, so the color reaches painting only through baseColor, and
		// getBackground does not see it.
		this.baseColor = color;
	}

	public void startBreathing() {
		if (breathingTimer == null || !breathingTimer.isRunning()) {
			// The same 0.2 to 0.4 oscillation in 0.01 steps every 50 ms; the guard prevents a
			// second running timer.
			breathingTimer = new Timer(50, e -> {
				if (increasingGlow) {
					glowAlpha += 0.01f;
					if (glowAlpha >= 0.4f)
						increasingGlow = false;
				} else {
					glowAlpha -= 0.01f;
					if (glowAlpha <= 0.2f)
						increasingGlow = true;
				}
				repaint();
			});
			breathingTimer.start();
		}
	}

	public void stopBreathing() {
		if (breathingTimer != null && breathingTimer.isRunning()) {
			breathingTimer.stop();
			glowAlpha = 0.2f;
		}
	}

	public void startPulse() {
		pulsing = true;
		if (pulseTimer == null || !pulseTimer.isRunning()) {
			pulseTimer = new Timer(30, e -> {
				pulseOffset += 4;
				// The band moves 4 pixels per 30 ms tick and wraps from past twice the width back
				// to minus the width.
				if (pulseOffset > getWidth() * 2)
					pulseOffset = -getWidth();
				repaint();
			});
			pulseTimer.start();
		}
	}

	public void stopPulse() {
		pulsing = false;
		if (pulseTimer != null && pulseTimer.isRunning()) {
			pulseTimer.stop();
			pulseOffset = 0;
			// Repaints only when a running timer was actually stopped.
			repaint();
		}
	}

	private void triggerRipple(Point center) {
		rippleCenter = center;
		rippleRadius = 0;
		rippleAlpha = 1f;
		rippling = true;

		// A new press stops any ripple still running and starts a fresh one, so rings never
		// overlap.
		if (rippleTimer != null && rippleTimer.isRunning()) rippleTimer.stop();
		rippleTimer = new Timer(20, e -> {
			// On each 20 ms tick the ring grows by 12 pixels and fades by 0.05, so it lasts about
			// 20 ticks, roughly 0.4 seconds, and ends near 240 pixels across.
			rippleRadius += 12;
			rippleAlpha -= 0.05f;
			// Because rippling is cleared in the same tick that alpha reaches zero or below, a
			// negative alpha is never painted.
			if (rippleAlpha <= 0f) {
				rippleTimer.stop();
				rippling = false;
			}
			repaint();
		});
		rippleTimer.start();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		int width = getWidth();
		int height = getHeight();

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Color hoverColor = new Color(40, 40, 40);
		Color pressedColor = new Color(20, 20, 20);
		Color bgColor = baseColor;

		// State kleur switchen
		if (pressed)
			bgColor = pressedColor;
		else if (hovered)
			bgColor = hoverColor;

		// Achtergrond met gradiënt
		GradientPaint gradient = new GradientPaint(0, 0, bgColor.brighter(), 0, height, bgColor.darker());
		g2.setPaint(gradient);
		g2.fillRoundRect(0, 0, width, height, 20, 20);

		// Ademende gloed
		if (breathingTimer != null && breathingTimer.isRunning()) {
			g2.setColor(new Color(1f, 1f, 1f, glowAlpha));
			g2.setStroke(new BasicStroke(2f));
			g2.drawRoundRect(1, 1, width - 2, height - 2, 20, 20);
		}

		// Highlight golf
		if (pulsing || hovered) {
			GradientPaint pulse = new GradientPaint(pulseOffset, 0, new Color(255, 255, 255, 80), pulseOffset + width / 4,
					0, new Color(255, 255, 255, 0), true);
			g2.setPaint(pulse);
			g2.fillRoundRect(0, 0, width, height, 20, 20);
		}

		// Ripple
		if (rippling && rippleCenter != null) {
			g2.setColor(new Color(255, 255, 255, (int) (rippleAlpha * 255)));
			g2.setStroke(new BasicStroke(2f));
			// rippleRadius is used as both width and height of the oval, so it is the diameter;
			// subtracting half of it centers the ring on the press point.
			g2.drawOval(rippleCenter.x - rippleRadius / 2, rippleCenter.y - rippleRadius / 2, rippleRadius, rippleRadius);
		}

		// Tekst
		FontMetrics fm = g2.getFontMetrics();
		Rectangle textRect = new Rectangle(0, 0, width, height);
		int textY = (textRect.height - fm.getHeight()) / 2 + fm.getAscent();
		g2.setColor(getForeground());
		g2.setFont(getFont());
		g2.drawString(getText(), (width - fm.stringWidth(getText())) / 2, textY);

		g2.dispose();
	}
}
