/*
 * Dark rounded button that paints itself and animates in two modes driven by Swing timers. While
 * the pointer is outside, a breathing timer swings the alpha of a white overlay up and down. On
 * entering, the mouse listener stops breathing and starts a pulse timer that slides a light band
 * across the face, and leaving reverses this. Each tick only updates a field and calls repaint,
 * and paintComponent reads hovered, pressed, glowAlpha and pulseOffset to draw the background,
 * overlay, border and centered text.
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
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.Timer;

public class BreathingKodoButton extends JButton {

	private boolean hovered = false;
	private boolean pressed = false;
	/**
	 * Alpha of the breathing overlay, kept roughly between 0.2 and 0.4; multiplied by 255 this
	 * gives an overlay alpha of about 51 to 102.
	 */
	private float glowAlpha = 0.2f;
	private boolean increasingGlow = true;
	private Timer breathingTimer;
	private Timer pulseTimer;
	private int pulseOffset = 0; // Voor bewegende lichtstrepen

	public BreathingKodoButton(String text) {
		super(text);
		// The look-and-feel background, focus ring and border are switched off because
		// paintComponent draws all of them itself.
		setContentAreaFilled(false);
		setFocusPainted(false);
		setBorderPainted(false);
		setForeground(new Color(220, 220, 220));
		setFont(new Font("SansSerif", Font.PLAIN, 14));
		setCursor(new Cursor(Cursor.HAND_CURSOR));

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				hovered = true;
				stopBreathing();
				startPulse();
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hovered = false;
				stopPulse();
				startBreathing();
				repaint();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				pressed = true;
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				pressed = false;
				repaint();
			}
		});

		// Because breathing starts here, the glow animates before any mouse event.
		startBreathing(); // Start ademhaling als standaard
	}

	private void startBreathing() {
		// The guard keeps repeated calls from stacking a second running timer.
		if (breathingTimer == null || !breathingTimer.isRunning()) {
			// Steps of 0.01 every 50 ms take about 20 ticks, roughly one second, to go from 0.2 to
			// 0.4, so a full breath lasts about two seconds.
			breathingTimer = new Timer(50, e -> {
				if (increasingGlow) {
					glowAlpha += 0.01f;
					if (glowAlpha >= 0.4f) {
						increasingGlow = false;
					}
				} else {
					glowAlpha -= 0.01f;
					if (glowAlpha <= 0.2f) {
						increasingGlow = true;
					}
				}
				repaint();
			});
			breathingTimer.start();
		}
	}

	private void stopBreathing() {
		if (breathingTimer != null && breathingTimer.isRunning()) {
			breathingTimer.stop();
			// increasingGlow is left unchanged, so the next breathing run continues in the
			// direction it had when it was stopped.
			glowAlpha = 0.2f; // Reset naar laagste licht
		}
	}

	private void startPulse() {
		if (pulseTimer == null || !pulseTimer.isRunning()) {
			pulseTimer = new Timer(30, e -> {
				pulseOffset += 4;
				// The band moves 4 pixels per 30 ms tick; once it passes twice the width it jumps
				// back to minus the width and enters again from the left, so for width 120 it
				// wraps after 240 to -120.
				if (pulseOffset > getWidth() * 2) {
					pulseOffset = -getWidth();
				}
				repaint();
			});
			pulseTimer.start();
		}
	}

	private void stopPulse() {
		if (pulseTimer != null && pulseTimer.isRunning()) {
			pulseTimer.stop();
			pulseOffset = 0;
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (!hovered) {
			startBreathing();
		}
	}

	@Override
	public void removeNotify() {
		stopBreathing();
		stopPulse();
		super.removeNotify();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		int width = getWidth();
		int height = getHeight();

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Achtergrondkleuren
		Color baseColor = new Color(30, 30, 30);
		Color hoverColor = new Color(50, 50, 50);
		Color pressedColor = new Color(20, 20, 20);

		Color bgColor = baseColor;
		// A press takes precedence over hover, because a press normally happens while the pointer
		// is hovering.
		if (pressed)
			bgColor = pressedColor;
		else if (hovered)
			bgColor = hoverColor;

		// Gradient
		GradientPaint gradient = new GradientPaint(0, 0, bgColor.brighter(), 0, height, bgColor.darker());
		g2.setPaint(gradient);
		g2.fillRoundRect(0, 0, width, height, 20, 20);

		// Adembewegende glow (alleen zichtbaar als niet gehoverd)
		if (!hovered) {
			g2.setColor(new Color(255, 255, 255, (int) (glowAlpha * 255)));
			g2.fillRoundRect(5, 5, width - 10, height - 10, 15, 15);
		}

		// Pulsende lichtstrepen bij hover
		if (hovered) {
			// This cyclic gradient runs from white at alpha 80 to clear over a quarter of the
			// width and then back, repeating every half width; shifting its start by pulseOffset
			// makes the bands travel.
			GradientPaint pulse = new GradientPaint(pulseOffset, 0, new Color(255, 255, 255, 80), pulseOffset + width / 4,
					0, new Color(255, 255, 255, 0), true);
			g2.setPaint(pulse);
			g2.fillRoundRect(0, 0, width, height, 20, 20);
		}

		// Rand
		g2.setColor(new Color(180, 180, 180, hovered ? 200 : 100));
		g2.setStroke(new BasicStroke(2f));
		// The outline is inset by 1 pixel and shrunk by 3 so that the 2-pixel stroke stays inside
		// the component.
		g2.drawRoundRect(1, 1, width - 3, height - 3, 20, 20);

		// Tekst
		FontMetrics fm = g2.getFontMetrics();
		Rectangle textRect = new Rectangle(0, 0, width, height);
		// Vertical centering example: height 30, font height 17 and ascent 13 give a baseline at 6
		// + 13 = 19.
		int textY = (textRect.height - fm.getHeight()) / 2 + fm.getAscent();
		g2.setColor(getForeground());
		g2.setFont(getFont());
		g2.drawString(getText(), (width - fm.stringWidth(getText())) / 2, textY);

		g2.dispose();
	}
}
