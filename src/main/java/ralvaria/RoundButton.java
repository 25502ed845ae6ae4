package ralvaria;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a button object with a rounded rectangle shape
 */
public final class RoundButton {
	/** button label */
	private String label = null;
	/** top/y location where button is drawn */
	private short top;
	/** left/x location where button is drawn */
	private short left;
	/** width of the button */
	private short width;
	/** height of the button */
	private short height;
	/** button index */
	protected short index;
	/** half of the font's baseline position, used to center the label vertically */
	private short labelBaseline;
	/** whether the button is selected */
	protected boolean selected = false;
	/** whether the button is expanded */
	private boolean expanded = false;
	/** color used for filling the button */
	protected int fillColor;
	/** color used for when the button is focused */
	private int focusColor;
	/** button's anchor/alignment flags */
	private int style;
	/** font used for drawing the text on the button */
	private Font font;
	/** offset of the button's shadow */
	private static byte shadowOffset = 5;
	/** inset used for the button's size and corner arcs */
	private static byte cornerInset = 10;

	public RoundButton(String label, int index, Font font, int left, int top,
			int width, int height, int style) {
		this.label = label;
		this.font = font;
		// Drawing the label at top + height/2 minus half the baseline centers it vertically with a
		// TOP anchor.
		this.labelBaseline = (short) (this.font.getBaselinePosition() / 2);
		this.style = style;
		if (this.label != null) {
			// Widen to fit the label plus two spaces and both corner insets, but never shrink
			// below the requested width; e.g. width 40, inset 10, text 30 gives max(40, 50) = 50.
			this.width = (short) Math.max(width, (cornerInset << 1)
					+ this.font.stringWidth(label + "  "));
		} else {
			this.width = (short) width;
		}
		this.height = (short) height;
		this.index = (short) index;
		// Anchor flags shift the stored top-left corner so later drawing and hit tests need no
		// style checks; HCENTER wins over RIGHT when both are set.
		if ((style & Graphics.HCENTER) != 0) {
			this.left = (short) (left - this.width / 2);
		} else if ((style & Graphics.RIGHT) != 0) {
			this.left = (short) (left - this.width);
		} else {
			this.left = (short) left;
		}
		if ((style & Graphics.VCENTER) != 0) {
			this.top = (short) (top - this.height / 2);
		} else if ((style & Graphics.BOTTOM) != 0) {
			this.top = (short) (top - this.height);
		} else {
			this.top = (short) top;
		}
		this.fillColor = AppState.colorOf(11);
		this.focusColor = AppState.colorOf(2);
	}

	/**
	 * Sets the button's fill color
	 * @param color
	 */
	protected final void setFillColor(int color) {
		this.fillColor = color;
		// Both colors are replaced, so focus no longer changes the fill.
		this.focusColor = color;
	}

	/**
	 * Marks the button as expanded; the argument is not used
	 * @param enable
	 */
	protected final void setExpanded(boolean enable) {
		this.expanded = true;
	}

	/**
	 * Checks if the specified point is contained inside the button
	 * @param x
	 * @param y
	 * @return true when the button is contained
	 */
	protected final boolean contains(int x, int y) {
		// An expanded button only answers taps on part of its width: the left two thirds for LEFT,
		// the right two thirds for RIGHT, else the middle half.
		if (expanded) {
			if ((style & Graphics.LEFT) != 0) {
				if (x >= left && x <= left + (width << 1) / 3 && y >= top
						&& y <= top + height) {
					return true;
				} else {
					return false;
				}
			} else if ((style & Graphics.RIGHT) != 0) {
				if (x >= left + width / 3 && x <= left + width && y >= top
						&& y <= top + height) {
					return true;
				} else {
					return false;
				}
			} else {
				if (x >= left + width / 4 && x <= left + width * 3 / 4
						&& y >= top && y <= top + height) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			// Edges are inclusive, so the hit area is one pixel wider and taller than width by
			// height.
			if (x >= left && x <= left + width && y >= top
					&& y <= top + height) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Paints the button on the given graphics object
	 * @param g
	 * @param isFocus
	 * @param isHighlight
	 */
	protected final void paint(Graphics g, boolean isFocus, boolean isHighlight) {
		if (isFocus) {
			g.setColor(AppState.colorOf(13));
			// The focused shadow sits half an offset down and right; e.g. offset 5 shifts it by 2
			// pixels.
			g.fillRoundRect(left + (shadowOffset >> 1), top
					+ (shadowOffset >> 1), width, height, (height - cornerInset)
					, (height - cornerInset));
			g.setColor(focusColor);
			g.fillRoundRect(left, top, width, height, (height - cornerInset),
					(height - cornerInset));
			g.setColor(AppState.colorOf(21));
			// Inner outline inset by 2 pixels on each side, so width and height shrink by 4 and
			// the arc by 4 to match.
			g.drawRoundRect(left + 2, top + 2, width - 4, height - 4,
					(height - cornerInset - 4), (height - cornerInset - 4));
			if (label != null) {
				g.setColor(AppState.colorOf(21));
				g.setFont(font);
				g.drawString(label, left + width / 2, top + height / 2
						- labelBaseline, Graphics.HCENTER
								| Graphics.TOP);
			}
		} else if (!isHighlight) {
			g.setColor(AppState.colorOf(13));
			// Unfocused buttons are drawn inset by the shadow offset and shrunk by the corner
			// inset, so they look smaller than focused ones; the shadow sits 1.5 offsets away,
			// e.g. 7 pixels.
			g.fillRoundRect(left + shadowOffset * 3 / 2, top + shadowOffset * 3
					/ 2, width - cornerInset, height - cornerInset, height
					- (cornerInset << 1), height - (cornerInset << 1));
			g.setColor(fillColor);
			g.fillRoundRect(left + shadowOffset, top + shadowOffset, width
					- cornerInset, height - cornerInset, height
					- (cornerInset << 1), height - (cornerInset << 1));
			g.setColor(AppState.colorOf(14));
			g.drawRoundRect(left + shadowOffset, top + shadowOffset, width
					- cornerInset, height - cornerInset, height
					- (cornerInset << 1), height - (cornerInset << 1));
			if (label != null) {
				g.setColor(AppState.colorOf(1));
				g.setFont(font);
				g.drawString(label, left + width / 2, top + height / 2
						- labelBaseline, Graphics.HCENTER
								| Graphics.TOP);
			}
		} else {
			g.setColor(AppState.colorOf(13));
			g.drawRoundRect(left + shadowOffset, top + shadowOffset, width
					- cornerInset, height - cornerInset, height
					- (cornerInset << 1), height - (cornerInset << 1));
			g.setColor(AppState.colorOf(14));
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawRoundRect(left + shadowOffset, top + shadowOffset, width
					- cornerInset, height - cornerInset, height
					- (cornerInset << 1), height - (cornerInset << 1));
			// Restore solid stroke so later drawing on this Graphics is not dotted.
			g.setStrokeStyle(Graphics.SOLID);
		}
	}
}
