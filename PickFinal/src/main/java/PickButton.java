/*
 * Draws a fixed-size label button and turns mouse events into an action event. Mouse enter, down
 * and exit set state and repaint, and paint picks the fill and label colors from state. A mouseUp
 * inside the bounds hands the event to action: first on the button, then up the parent containers
 * until one accepts it.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;

final class PickButton extends Canvas {
	private int width, height, fontSize;
	private Color bg, fg;
	private String label;
	private String fontName;
	private int state;	// 0=normal, 1=highlighted, 2=pushed
	/**
	 * Recomputed on every paint from the current font metrics.
	 */
	private int textX, textY;

	PickButton(int theWidth, int theHeight, String theLabel, String theFontName,
	                 int theFontSize, Color theBg, Color theFg) {
		width = theWidth;
		height = theHeight;
		label = theLabel;
		fontName = theFontName;
		fontSize = theFontSize;
		bg = theBg;
		fg = theFg;
		resize(width, height);
		state = 0;
		repaint();
	}

	public final void update(Graphics g) {
		paint(g);
	}

	public final void paint(Graphics g) {
		// Any non-normal state fills with the foreground color, so the label is drawn red when
		// highlighted and in the background color when pushed.
		if (state != 0) {
			g.setColor(fg);
		}
		else {
			g.setColor(bg);
		}

		g.fillRect(0, 0, width - 1, height - 1);
		g.draw3DRect(0, 0, width - 1, height - 1, true);
		g.draw3DRect(1, 1, width - 3, height - 3, true);

		g.setFont(new Font(fontName, Font.BOLD, fontSize));

		int labelWidth = g.getFontMetrics().stringWidth(label);
		int labelHeight = g.getFontMetrics().getHeight();
		int labelDescent = g.getFontMetrics().getDescent();

		// The baseline sits descent plus one pixel above the middle of the line box; for example,
		// height 25, line height 15 and descent 3 give y 16.
		textX = (width - labelWidth) / 2;
		textY = (height + labelHeight) / 2 - labelDescent - 1;

		if (state == 2) {
			g.setColor(bg);
			// The raised borders are redrawn sunken to show the pushed look.
			g.draw3DRect(0, 0, width - 1, height - 1, false);
			g.draw3DRect(1, 1, width - 3, height - 3, false);
		}
		else if (state == 1) {
			g.setColor(Color.red);
		}
		else {
			g.setColor(fg);
		}

		g.drawString(label, textX, textY);
	}

	public final boolean mouseExit(Event evt, int x, int y) {
		state = 0;
		repaint();

		return true;
	}

	public final boolean mouseEnter(Event evt, int x, int y) {
		state = 1;
		repaint();

		return true;
	}

	public final boolean mouseDown(Event event, int x, int y) {
		state = 2;
		repaint();

		return true;
	}

	public final boolean mouseUp(Event event, int x, int y) {
		if (inside(x, y)) {
			state = 1;
			repaint();

			// Component.action returns false by default, so the event climbs the parents until one
			// returns true; the handler tells buttons apart by evt.target.
			if (!action(event, event.arg)) {
				for (Container c = getParent(); c != null; c = c.getParent()) {
					if (c.action(event, event.arg)) {
						break;
					}
				}
			}
		}

		return true;
	}

	public final Dimension getPreferredSize() {
		return new Dimension(width, height);
	}
}
