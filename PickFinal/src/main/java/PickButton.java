import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;

/**
 * Button drawn on a canvas with three states. A release inside the button passes the event to the
 * button's own action and then up the parent chain until a container handles it; PickFinal.action
 * is reached this way.
 */
final class PickButton extends Canvas {
	private int width, height, fontSize;
	private Color bg, fg;
	private String label;
	private String fontName;
	private int state;	// 0=normal, 1=highlighted, 2=pushed
	private int textX, textY;

	PickButton(int theWidth, int theHeight, String theLabel, String theFontName,
	                 int theFontSize, Color theBg, Color theFg) {
		final PickButton pf = this;

		pf.width = theWidth;
		pf.height = theHeight;
		pf.label = theLabel;
		pf.fontName = theFontName;
		pf.fontSize = theFontSize;
		pf.bg = theBg;
		pf.fg = theFg;
		pf.resize(pf.width, pf.height);
		pf.state = 0;
		pf.repaint();
	}

	/**
	 * Paints without clearing first, to avoid flicker.
	 */
	public final void update(Graphics g) {
		paint(g);
	}

	public final void paint(Graphics g) {
		final PickButton pf = this;

		// Hover and pressed states fill with the foreground color. The label then switches to red
		// or to the background color, so it stays readable.
		if (pf.state != 0) {
			g.setColor(pf.fg);
		}
		else {
			g.setColor(pf.bg);
		}

		g.fillRect(0, 0, pf.width - 1, pf.height - 1);
		g.draw3DRect(0, 0, pf.width - 1, pf.height - 1, true);
		g.draw3DRect(1, 1, pf.width - 3, pf.height - 3, true);

		g.setFont(new Font(pf.fontName, Font.BOLD, pf.fontSize));

		int labelWidth = g.getFontMetrics().stringWidth(pf.label);
		int labelHeight = g.getFontMetrics().getHeight();
		int labelDescent = g.getFontMetrics().getDescent();

		pf.textX = (pf.width - labelWidth) / 2;
		// Centers the baseline vertically. Example: height 25, font height 15 and descent 3 give
		// (25 + 15) / 2 - 3 - 1 = 16.
		pf.textY = (pf.height + labelHeight) / 2 - labelDescent - 1;

		if (pf.state == 2) {
			g.setColor(pf.bg);
			g.draw3DRect(0, 0, pf.width - 1, pf.height - 1, false);
			g.draw3DRect(1, 1, pf.width - 3, pf.height - 3, false);
		}
		else if (pf.state == 1) {
			g.setColor(Color.red);
		}
		else {
			g.setColor(pf.fg);
		}

		g.drawString(pf.label, pf.textX, pf.textY);
	}

	public final boolean mouseExit(Event evt, int x, int y) {
		final PickButton pf = this;

		pf.state = 0;
		pf.repaint();

		return true;
	}

	public final boolean mouseEnter(Event evt, int x, int y) {
		final PickButton pf = this;

		pf.state = 1;
		pf.repaint();

		return true;
	}

	public final boolean mouseDown(Event event, int x, int y) {
		final PickButton pf = this;

		pf.state = 2;
		pf.repaint();

		return true;
	}

	public final boolean mouseUp(Event event, int x, int y) {
		final PickButton pf = this;

		if (pf.inside(x, y)) {
			pf.state = 1;
			pf.repaint();

			if (!pf.action(event, event.arg)) {
				for (Container c = pf.getParent(); c != null; c = c.getParent()) {
					if (c.action(event, event.arg)) {
						break;
					}
				}
			}
		}

		return true;
	}

	public final Dimension getPreferredSize() {
		final PickButton pf = this;

		return new Dimension(pf.width, pf.height);
	}
}
