/*
 * Checks text overlays by finding the bands of rows that hold red ink. The tests cover whole text
 * at scales 1 and 2, wrapped words on separate lines, HTML text, text in a box, a clock showing
 * today's date, and a countdown that drops by whole seconds. The shown text is read back through
 * toString, which gives OverlayImage[text] after a render.
 */
package io.meltedor.plugin.stamp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import io.meltedor.plugin.stamp.api.TextBox;

class TextOverlayTest 
{
	/**
	 * Java's Font falls back to a default face for a name that is not installed, so the ink checks
	 * still run with another font.
	 */
	private static final String FONT = "DejaVu Sans";

	private static OverlayImage text(String txt, int width, int height, boolean wrap, int wrapWidth) 
	{
		return new OverlayImage(txt, 20, FONT, Font.PLAIN, Color.RED, width, height, 100, "t", 0, 0, wrap, wrapWidth);
	}

	/**
	 * @return the first and last row of each band of rows that holds ink of the colour
	 */
	private static List<int[]> inkBands(BufferedImage image, Color color) 
	{
		// A band opens at the first row with ink, grows while rows hold ink and closes at the next
		// empty row; the array in the list is updated in place through band.
		List<int[]> bands = new ArrayList<>();
		int[] band = null;
		for (int y = 0; y < image.getHeight(); y++) {
			if (TestImages.countInk(image, color, y) == 0) {
				band = null;
			}
			else if (band == null) {
				band = new int[] {y, y};
				bands.add(band);
			}
			else {
				band[1] = y;
			}
		}
		return bands;
	}

	@Test
	void plainTextShowsWholeAtEveryScale() 
	{
		OverlayImage image = text("Hello", 100, 30, false, 0);
		for (double scale : new double[] {1.0, 2.0}) {
			List<int[]> bands = inkBands(image.getBufferedImage(scale), Color.RED);
			assertEquals(1, bands.size());
			// The first inked row is below row 0, and the band is more than 10 pixels tall, or 20
			// at scale 2, so the glyphs are not cut at the top and grow with the scale.
			assertTrue(bands.get(0)[0] > 0 && bands.get(0)[1] - bands.get(0)[0] > 10 * scale, "glyphs stand inside the image");
		}
	}

	@Test
	void wrappedTextStandsOnSeparateLines() 
	{
		// With wrapWidth 70, each word of "one two three" stands on its own line, giving three
		// bands in an image 90 pixels high.
		assertEquals(3, inkBands(text("one two three", 100, 90, true, 70).getBufferedImage(1.0), Color.RED).size());
	}

	@Test
	void htmlTextIsDrawn() 
	{
		// The markup string gives one band of ink in the font colour, red.
		List<int[]> bands = inkBands(text("<html><b>Hi</b></html>", 100, 40, false, 0).getBufferedImage(1.0), Color.RED);
		assertEquals(1, bands.size());
	}

	@Test
	void textInBoxShowsFillAndOutline() 
	{
		OverlayImage image = text("Hi", 60, 24, false, 0);
		image.setBox(new TextBox(5, 2, 8, Color.YELLOW, Color.BLUE, 100, 100));
		image.setMeasuredDimensions(new Dimension(60, 24));
		BufferedImage rendered = image.getBufferedImage(1.0);
		// 74 = 60 + 2 × margin 5 + 2 × outline 2.
		assertEquals(74, rendered.getWidth());
		// (60, 20) lies in the margin, filled yellow, and (2, 18) at the left edge lies in the
		// blue outline.
		assertEquals(Color.YELLOW.getRGB(), rendered.getRGB(60, 20));
		assertEquals(Color.BLUE.getRGB(), rendered.getRGB(2, 18));
		assertFalse(inkBands(rendered, Color.RED).isEmpty());
	}

	@Test
	void clockShowsNow() 
	{
		SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd");
		OverlayImage clock = new OverlayImage(pattern, 20, FONT, Font.PLAIN, Color.RED, 140, 30, 100, "c", 0, 0);
		assertEquals(1, inkBands(clock.getBufferedImage(1.0), Color.RED).size());
		// Compared with today's date formatted by the same pattern.
		assertEquals("OverlayImage[" + pattern.format(new Date()) + "]", clock.toString());
	}

	@Test
	void countdownShowsWholeSecondsLeft() throws Exception 
	{
		// A countdown from 3 shows 3 at first; after 1.1 s a step returns true and the next render
		// shows 2, the whole seconds left.
		OverlayImage countdown = new OverlayImage(3, 20, FONT, Font.PLAIN, Color.RED, 40, 30, 100, "d", 0, 0);
		countdown.getBufferedImage(1.0);
		assertEquals("OverlayImage[3]", countdown.toString());
		Thread.sleep(1100);
		assertTrue(countdown.step());
		countdown.getBufferedImage(1.0);
		assertEquals("OverlayImage[2]", countdown.toString());
	}
}
