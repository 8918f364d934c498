/*
 * Holds a text overlay's string, font, colour, position and wrap settings, and breaks the string
 * into lines no wider than the wrap width. Widths are measured with one shared render context, so
 * they do not depend on any graphics device. The next-loop text is only stored here.
 */
package io.meltedor.plugin.stamp;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

/**
 * The text of a text overlay: its font, colour, position and wrapping
 */
public class TextAttributes 
{
	/**
	 * No transform, with antialiasing and fractional metrics on; every width in getTextLines is
	 * measured under these settings.
	 */
	private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);

	Font font;
	Color fontColor;
	int xPos;
	int yPos;
	int wrapWidth;
	private String text;
	private String nextLoopText;
	private boolean wrapText;
	private boolean html;

	public TextAttributes(String text, int size, String fontName, int fontStyle, Color fontColor, int x, int y) 
	{
		this.text = text;
		// size is the point size of the font.
		this.font = new Font(fontName, fontStyle, size);
		this.fontColor = fontColor;
		this.xPos = x;
		this.yPos = y;
	}

	/**
	 * @return the text broken at spaces into lines no wider than {@link #wrapWidth} pixels
	 */
	public List<String> getTextLines() 
	{
		// Each word joins the current line unless the joined line is wider than wrapWidth, in
		// which case the line is closed and the word starts a new one. A single word wider than
		// wrapWidth still gets its own line. With wrapWidth 0, any joined line is wider, so every
		// word stands alone.
		List<String> lines = new ArrayList<>();
		String line = null;
		// Splits on single spaces, so two spaces in a row give an empty word, and an empty text
		// gives one empty line.
		for (String word : text.split(" ")) {
			String longer = line == null ? word : line + " " + word;
			if (line != null && font.getStringBounds(longer, RENDER_CONTEXT).getWidth() > wrapWidth) {
				lines.add(line);
				longer = word;
			}
			line = longer;
		}
		// line is still null only when split returns no words, which happens for a text made only
		// of spaces.
		if (line != null) {
			lines.add(line);
		}
		return lines;
	}

	public String getText() 
	{
		return text;
	}

	public void setText(String text) 
	{
		this.text = text;
	}

	public String getNextLoopText() 
	{
		return nextLoopText;
	}

	public void setNextLoopText(String nextLoopText) 
	{
		this.nextLoopText = nextLoopText;
	}

	public boolean isWrapText() 
	{
		return wrapText;
	}

	public void setWrapText(boolean wrapText) 
	{
		this.wrapText = wrapText;
	}

	public void setWrapWidth(int wrapWidth) 
	{
		this.wrapWidth = wrapWidth;
	}

	public boolean isHtml() 
	{
		return html;
	}

	public void setHtml(boolean html) 
	{
		this.html = html;
	}
}
