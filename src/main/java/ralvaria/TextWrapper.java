/*
 * Lays out and paints a boxed message: a title band with an optional icon from a shared sheet,
 * then body text word-wrapped to the box width and scrolled a line or four lines at a time. Each
 * constructor calls initialize, which sizes the box from the screen and stores the title as
 * element 0 of lines with the wrapped content after it. It also works out the highest scroll
 * position and an optional expiry time. The scroll methods keep topLine between 1 and maxTopLine
 * and set expiryTime to 0. paint redraws everything from these fields on each call, showing a
 * '>'-prefixed line in the highlight font without its marker.
 */
package ralvaria;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWrapper
{
	/**
	 * Element 0 is the title and body lines start at index 1, which is why topLine never goes
	 * below 1.
	 */
	private Vector lines = new Vector();

	private Font bodyFont;
	private Font highlightFont;
	private Font titleFont;
	private int lineHeight;
	private int topLine = 1;
	private int maxTopLine = 1;

	// box placement
	private int boxX = 0;
	private int boxY = 0;
	private int boxWidth = 100;
	private int boxHeight = 100;

	private int textAreaHeight = 100;
	
	private int iconIndex = 0;
	private boolean fullSize = false;
	/**
	 * Alerts.currentTime plus lifespan, or 0 when lifespan was zero or less or after any manual
	 * scroll.
	 */
	protected long expiryTime;
	
	public TextWrapper(String title, String content, int screenWidth, int screenHeight, boolean fullScreen, Font bodyFont, Font highlightFont, Font titleFont, int lifespan)
	{
		initialize(title, content, screenWidth, screenHeight, fullScreen, bodyFont, highlightFont, titleFont, lifespan);
	}
	public TextWrapper(String title, String content, int boxX, int boxY, int screenWidth, int screenHeight, boolean fullScreen, Font bodyFont, Font highlightFont, Font titleFont, int lifespan)
	{
		// This overload uses neither its box coordinates nor its own fullScreen and lifespan: it
		// always builds a full-screen box with no expiry.
		initialize(title, content, screenWidth, screenHeight, true, bodyFont, highlightFont, titleFont, 0);
	}

	private void initialize(String title, String content, int screenWidth, int screenHeight, boolean fullScreen, Font bodyFont, Font highlightFont, Font titleFont, int lifespan)
	{
		// layout
		this.fullSize = fullScreen;
		if (fullScreen)
		{
			// full aspect ratio background
			this.boxX = 0;
			this.boxY = 0;
			this.boxWidth = screenWidth;
			this.boxHeight = screenHeight;
		}
		else
		{
			// condensed aspect ratio background
			this.boxX = screenWidth / 10;
			// Condensed box: for example, a 240x320 screen gives x 24, y 40, width 192 and, with
			// content, height 240.
			this.boxY = screenHeight / 8;
			this.boxWidth = screenWidth * 4 / 5;
			if (content == null)
			{
				// single line only

				this.boxHeight = screenHeight / 4;
				// Title-only box: on a 320-high screen it is 80 tall and starts at y 106.
				this.boxY = screenHeight / 3;
			}
			else
			{
				this.boxHeight = screenHeight * 3 / 4;
			}
		}
		// Height left for text below the header band; paint uses it to center short text
		// vertically.
		this.textAreaHeight = this.boxHeight - Alerts.headerHeight - 4;

		// set up
		this.bodyFont = bodyFont;
		this.highlightFont = highlightFont;
		this.titleFont = titleFont;

		this.lineHeight = bodyFont.getHeight();

		// title
		this.lines.addElement((title == null) ? "" : title);

		// Leaves a 5-pixel margin each side; paint draws text at boxX + 6.
		int contentWidth = this.boxWidth - 10;
		// Kept unless setIcon changes it; paint draws an icon only for a positive index.
		this.iconIndex = 41; // default icon

		// content
		if (content != null)
		{
			// word wrap...
			Vector lines = wrapLines(content, contentWidth, this.bodyFont, this.highlightFont);
			for (int i = 0; i < lines.size(); i++)
			{
				this.lines.addElement((String)lines.elementAt(i));
			}
		}

		// The inner local is out of scope here, so this is the field holding the title plus body
		// lines. For example, 20 lines, box height 240, header 20 and line height 16 give 20 -
		// 212/16 = 20 - 13 = 7.
		this.maxTopLine = Math.max(1, lines.size() - (this.boxHeight - Alerts.headerHeight - 8) / this.lineHeight);
		
		if (lifespan <= 0)
		{
			this.expiryTime = 0;
		}
		else
		{
			this.expiryTime = Alerts.currentTime + lifespan; // ms before auto-close
		}
	}

	/**
	 * Array form of wrapLines for use outside the instance.
	 */
	protected static String[] wrap(String s, int maxWidth, Font bodyFont, Font headingFont)
	{
		Vector v = wrapLines(s, maxWidth, bodyFont, headingFont);
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Splits on newlines first, then on spaces, and appends each word with a trailing space while
	 * the running width stays below maxWidth. A '>' word at the start of a line is measured in the
	 * heading font. A word wider than a whole line is broken character by character, and its last
	 * fragment starts the next line.
	 */
	private static Vector wrapLines(String s, int maxWidth, Font fontBody, Font fontHeading)
	{
		Vector v = new Vector(15);

		// wrap lines...
		Tokenizer lines = new Tokenizer(s, "\n");
		StringBuffer line = new StringBuffer(40);
		int currentWidth = 0;
		while (lines.hasMoreTokens())
		{
			Tokenizer words = new Tokenizer(lines.nextToken(), " ");
			while (words.hasMoreTokens())
			{
				String word = words.nextToken() + ' ';
				Font f = ((line.length() == 0 && word.charAt(0) == '>') ? fontHeading : fontBody);
				int wordWidth = f.stringWidth(word);
				// Width includes the trailing space. With maxWidth 100, 60 already used and a
				// 45-wide word, the total is 105, so the line is flushed and the word starts a new
				// one.
				currentWidth += wordWidth;
				if (currentWidth < maxWidth)
				{
					line.append(word);
				}
				else
				{
					if (line.length() > 0)
					{
						v.addElement(line.toString());
					}
					// The new line starts at this word's width unless the split branch below
					// resets it.
					currentWidth = wordWidth;

					// split words wider than a line
					if (wordWidth > maxWidth)
					{
						line.setLength(0);
						currentWidth = 0;
						for (int i = 0; i < word.length(); i++)
						{
							currentWidth += f.charWidth(word.charAt(i));
							if (currentWidth < maxWidth)
							{
								line.append(word.charAt(i));
							}
							else
							{
								v.addElement(line.toString());

								line.setLength(0);
								line.append(word.charAt(i));
								currentWidth = 0;
							}
						}
						if (line.length() > 0)
						{
							// The leftover fragment keeps a separator so the next word follows
							// after a space.
							line.append(' ');
						}
					}
					else
					{
						line.setLength(0);
						line.append(word);
					}
				}
			}
			if (line.length() > 0)
			{
				v.addElement(line.toString());
			}
			// Each source line starts a fresh wrapped line, never joined to the previous one.
			currentWidth = 0;
			line.setLength(0);
		}
		return v; // word wrapped...
	}

	protected final void setIcon(int iconIndex)
	{
		this.iconIndex = iconIndex;
	}
	protected final boolean isFullSize()
	{
		return this.fullSize;
	}
	protected final void scrollUp(boolean pages)
	{
		// Page steps move 4 lines; the floor of 1 keeps the title row out of the body area.
		this.topLine = Math.max(1, this.topLine - (pages ? 4 : 1));
		this.expiryTime = 0; // manual suppression
	}
	protected final void scrollDown(boolean pages)
	{
		// The ceiling of maxTopLine stops scrolling past the point where the last lines fill the
		// box.
		this.topLine = Math.max(1, Math.min(this.maxTopLine, this.topLine + (pages ? 4 : 1)));
		this.expiryTime = 0; // manual suppression
	}
	protected final int getTopLine()
	{
		return this.topLine;
	}
	protected final void setTopLine(int topLine)
	{
		this.topLine = Math.max(1, Math.min(this.maxTopLine, topLine));

		this.expiryTime = 0; // manual suppression
	}

	protected final int getLineHeight()
	{
		return this.lineHeight;
	}

	protected final void paint(Graphics g, int foregroundColour, int backgroundColour)
	{
		g.setColor(backgroundColour);
		g.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);

		g.setColor(foregroundColour);
		g.drawRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		g.drawRect(this.boxX + 2, this.boxY + 2, this.boxWidth - 4, this.boxHeight - 4);

		// dark-backed heading band
		g.fillRect(this.boxX + 2, this.boxY + 2, this.boxWidth - 4, Math.max(Alerts.headerHeight, Alerts.largeIconSize) + 4);

		// An icon needs both a positive index and a loaded sheet; when drawn, the title is shifted
		// right by the icon size.
		boolean drawIcon = (this.iconIndex > 0 && Alerts.largeIconSheet != null);
		if (drawIcon)
		{
			// The sheet is read as 8 icons per row: index 10 is column 2, row 1, and only 15/16 of
			// each cell is copied.
			Painter.drawImageRegion(g, Alerts.largeIconSheet, Alerts.largeIconSize * (this.iconIndex % 8), Alerts.largeIconSize * (this.iconIndex / 8), Alerts.largeIconSize * 15/16, Alerts.largeIconSize * 15/16, this.boxX + 3, this.boxY + 4 + Math.max(Alerts.headerHeight, Alerts.largeIconSize) / 2, Graphics.LEFT | Graphics.VCENTER);
		}

		g.setFont(this.titleFont);
		// The title is drawn in the background colour so it stands out against the filled heading
		// band.
		g.setColor(backgroundColour);

		if (drawIcon)
		{
			Painter.drawScrollingText(g, (String)this.lines.firstElement(), this.boxX + 4 + Alerts.largeIconSize, this.boxY + 4 + (Alerts.largeIconSize - Alerts.headerHeight) / 2, this.boxWidth - 8 - Alerts.largeIconSize, Graphics.LEFT, Graphics.TOP, true);
		}
		else
		{
			Painter.drawScrollingText(g, (String)this.lines.firstElement(), this.boxX + 4, this.boxY + 4 + (Alerts.largeIconSize - Alerts.headerHeight) / 2, this.boxWidth - 8, Graphics.LEFT, Graphics.TOP, true);
		}
				
		g.setColor(foregroundColour);
		// y is relative to boxY and starts just below the heading band.
		int y = Math.max(Alerts.headerHeight, Alerts.largeIconSize) + 6;

		// center short vertical runs:
		if (this.textAreaHeight > this.lineHeight * this.lines.size()) y += (this.textAreaHeight - (this.lineHeight * this.lines.size())) / 2; // vertical centering

		g.setFont(this.bodyFont);
		
		// scroll arrows
		if (this.maxTopLine > 1)
		{
			// The arrows track scroll progress: topLine 4 of 7, boxHeight 240 and y 30 give boxY +
			// 30 + 3*190/6 = boxY + 125.
			int thumbY = this.boxY + y + (this.topLine - 1) * (this.boxHeight - y - 20) / (this.maxTopLine - 1);
			// Up arrow only when lines are hidden above; down arrow only when more lie below.
			if (this.topLine > 1)
			{
				g.fillTriangle(this.boxX + this.boxWidth - 5, thumbY + 9, this.boxX + this.boxWidth - 10, thumbY + 4, this.boxX + this.boxWidth - 15, thumbY + 9);
				g.drawLine(this.boxX + this.boxWidth - 10, thumbY + 4, this.boxX + this.boxWidth - 5, thumbY + 9);
				g.drawLine(this.boxX + this.boxWidth - 10, thumbY + 4, this.boxX + this.boxWidth - 15, thumbY + 9);
				g.drawLine(this.boxX + this.boxWidth - 15, thumbY + 9, this.boxX + this.boxWidth - 5, thumbY + 9);
			}
			if (this.topLine < this.maxTopLine)
			{
				g.drawLine(this.boxX + this.boxWidth - 10, thumbY + 16, this.boxX + this.boxWidth - 15, thumbY + 11);
				g.drawLine(this.boxX + this.boxWidth - 10, thumbY + 16, this.boxX + this.boxWidth - 5, thumbY + 11);
				g.drawLine(this.boxX + this.boxWidth - 5, thumbY + 11, this.boxX + this.boxWidth - 15, thumbY + 11);
				g.fillTriangle(this.boxX + this.boxWidth - 10, thumbY + 16, this.boxX + this.boxWidth - 15, thumbY + 11, this.boxX + this.boxWidth - 5, thumbY + 11);
			}
		}
		// Draws from topLine while a full line still fits above the bottom border; the title at
		// index 0 is never drawn here.
		for (int i = this.topLine; i < this.lines.size() && y < this.boxHeight - this.lineHeight - 3; i++, y += this.lineHeight)
		{
			String line = (String)this.lines.elementAt(i);
			if (line.length() > 0)
			{
				// A leading '>' marks a highlighted line: the marker is dropped and the body font
				// is restored after drawing.
				if (line.charAt(0) == '>')
				{
					g.setFont(this.highlightFont);
					g.drawString(line.substring(1), this.boxX + 6, this.boxY + y, Graphics.TOP | Graphics.LEFT);
					g.setFont(this.bodyFont);
				}
				else
				{
					g.drawString(line, this.boxX + 6, this.boxY + y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
