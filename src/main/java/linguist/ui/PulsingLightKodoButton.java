/*
 * A custom-painted button with a dark gradient face, a red outline, and a light band that sweeps
 * across it while hovered. Mouse events set hovered and pressed, and they start or stop a timer
 * that moves pulseOffset. paintComponent reads all three to draw each frame. Default content,
 * focus and border painting are turned off, so only this class's drawing shows.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.Timer;

public class PulsingLightKodoButton extends JButton {

	private boolean hovered = false;
	private boolean pressed = false;
	private int pulseOffset = 0;
	private Timer pulseTimer;

	public PulsingLightKodoButton(String text) {

		super(text);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setBorderPainted(false);
		setForeground(new Color(180, 180, 180));
		setFont(new Font("SansSerif", Font.PLAIN, 14));
		setCursor(new Cursor(Cursor.HAND_CURSOR));

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {

				hovered = true;
				startPulse();
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e) {

				hovered = false;
				stopPulse();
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
	}

	private void startPulse() {

		// A new timer is created only when none is running, so repeated entries never stack
		// timers.
		if (pulseTimer == null || !pulseTimer.isRunning()) {
			pulseTimer = new Timer(30, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					// Moves 4 px every 30 ms and jumps back to minus the width once past twice the
					// width. For width 100 the band runs from -100 to 204, a cycle of 76 ticks,
					// about 2.3 s.
					pulseOffset += 4;
					if (pulseOffset > getWidth() * 2)
						pulseOffset = -getWidth();
					repaint();
				}
			});
			pulseTimer.start();
		}
	}

	private void stopPulse() {

		if (pulseTimer != null && pulseTimer.isRunning())
			pulseTimer.stop();
		// Reset so that the next hover starts the sweep from the left edge.
		pulseOffset = 0;
	}

	@Override
	protected void paintComponent(Graphics g) {

		Graphics2D g2 = (Graphics2D) g.create();
		int width = getWidth();
		int height = getHeight();

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// --- Base colors ---
		Color baseColor = new Color(30, 30, 30);
		Color hoverColor = new Color(50, 50, 50);
		Color pressedColor = new Color(20, 20, 20);

		Color bgColor = baseColor;
		// Pressed takes priority over hovered.
		if (pressed)
			bgColor = pressedColor;
		else if (hovered)
			bgColor = hoverColor;

		// --- Vertical gradient (top = lighter, bottom = darker) ---
		GradientPaint gradient = new GradientPaint(0, 0, bgColor.brighter(), 0, height, bgColor.darker());
		g2.setPaint(gradient);
		g2.fillRoundRect(0, 0, width, height, 20, 20);

		// --- Pulsing light effect (when hovered) ---
		if (hovered) {
			// Animated horizontal light bar
			GradientPaint pulse = new GradientPaint(pulseOffset, 0, new Color(255, 255, 255, 80), pulseOffset
					+ (width / 4), 0, new Color(255, 255, 255, 0), true);
			// The cyclic gradient repeats every width/4 px, so the light pattern tiles across the
			// face, shifted by pulseOffset.
			g2.setPaint(pulse);
			g2.fillRoundRect(0, 0, width, height, 20, 20);
		}

		// --- Outline (soft red glow) ---
		g2.setColor(new Color(255, 0, 0, hovered ? 200 : 100));
		g2.setStroke(new BasicStroke(2f));
		// Inset 1 px and shrunk by 3 so that the 2 px stroke stays inside the bounds.
		g2.drawRoundRect(1, 1, width - 3, height - 3, 20, 20);

		// --- Text ---
		FontMetrics fm = g2.getFontMetrics();
		Rectangle textRect = new Rectangle(0, 0, width, height);
		// Centers the text line vertically: height 30, font height 17 and ascent 13 give 6 + 13 =
		// 19.
		int textY = (textRect.y + (textRect.height - fm.getHeight()) / 2) + fm.getAscent();

		g2.setColor(getForeground());
		g2.setFont(getFont());
		g2.drawString(getText(), (width - fm.stringWidth(getText())) / 2, textY);

		g2.dispose();
	}

}
