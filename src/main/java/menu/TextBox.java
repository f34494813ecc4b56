package menu;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped by character to a width, with {@code ^} as a line break, showing as many lines as
 * its height holds from {@link #scrollLine}.
 */
public class TextBox
{
	/** First line shown. */
	public int scrollLine;
	/** Pixels the lines are drawn above their place. */
	public int scrollOffset;
	private int lineGap;
	private Vector lines = new Vector();
	private int visibleLines;
	private Font font;

	/** {@code lineGap} is the space between two lines, in pixels. */
	public TextBox(int lineGap)
	{
		this.lineGap = lineGap;
	}

	public void setText(String text, int width, int height, Font font)
	{
		this.lines.removeAllElements();
		addText(text, width, height, font);
	}

	/** Wraps {@code text} to {@code width} after the lines already held. */
	public void addText(String text, int width, int height, Font font)
	{
		this.font = font;
		this.visibleLines = height / (font.getHeight() + this.lineGap);
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '^')
			{
				this.lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			if (line.length() > 0 && font.stringWidth(line.toString() + c) > width)
			{
				this.lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		if (line.length() > 0)
		{
			this.lines.addElement(line.toString());
		}
	}

	/** Moves the text one line, as far as its first or last line. */
	public void scroll(boolean up)
	{
		if (up)
		{
			if (this.scrollLine > 0)
			{
				this.scrollLine--;
			}
		}
		else if (this.scrollLine < this.lines.size() - this.visibleLines)
		{
			this.scrollLine++;
		}
	}

	/** Mode 0 draws the lines from (x, y) leftwards aligned; any other mode centres them on x. */
	public void draw(Graphics g, int x, int y, int mode, int color)
	{
		g.setFont(this.font);
		g.setColor(color);
		int lineHeight = this.font.getHeight() + this.lineGap;
		for (int i = 0; i < this.visibleLines && this.scrollLine + i < this.lines.size(); i++)
		{
			g.drawString((String) this.lines.elementAt(this.scrollLine + i), x,
					y - this.scrollOffset + i * lineHeight, Graphics.TOP | (mode == 0 ? Graphics.LEFT : Graphics.HCENTER));
		}
	}
}
