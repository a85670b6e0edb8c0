package sunw.server.util.awt;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * An etched line that divides the parts of a panel: across
 * (orientation 0) or down (any other orientation).
 */
public class Divider extends Canvas {
    private int orientation;

    public Divider(int orientation) {
	this.orientation = orientation;
    }

    public int getOrientation() {
	return orientation;
    }

    public Dimension getPreferredSize() {
	// Two pixels: one line of each shade.
	return new Dimension(2, 2);
    }

    public void paint(Graphics g) {
	Dimension d = getSize();
	// The dark line at 0 and the light one at 1 give the etched look.
	g.setColor(CustomUtil.bottomShadowOf(getBackground()));
	if (orientation == 0)
	    g.drawLine(0, 0, d.width, 0);
	else
	    g.drawLine(0, 0, 0, d.height);
	g.setColor(CustomUtil.topShadowOf(getBackground()));
	if (orientation == 0)
	    g.drawLine(0, 1, d.width, 1);
	else
	    g.drawLine(1, 0, 1, d.height);
    }
}
