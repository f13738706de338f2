package luma;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas's text, drawn with the phone's own font in the current colour.
 */
final class GameFont
{
	private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	final void drawString(Graphics g, String s, int x, int y, boolean centred)
	{
		g.setFont(font);
		g.drawString(s, x, y, Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT));
	}

	/**
	 * Width of s from index start on.
	 */
	final int stringWidth(String s, int start)
	{
		// Measures from start to the end: start 0 gives the whole width, start equal to the length
		// gives 0.
		return font.substringWidth(s, start, s.length() - start);
	}

	final int charWidth(char c)
	{
		return font.charWidth(c);
	}

	final void drawDigit(Graphics g, int digit, int x, int y)
	{
		g.setFont(font);
		// Only a digit from 0 to 9 draws a digit character.
		g.drawChar((char) ('0' + digit), x, y, Graphics.TOP | Graphics.LEFT);
	}

	final int getHeight()
	{
		return font.getHeight();
	}
}
