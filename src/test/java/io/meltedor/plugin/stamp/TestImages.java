/*
 * Builds ARGB images in vertical colour bands, writes them to temporary files deleted on JVM exit
 * and returns their paths, and counts the pixels in a row that are close to a colour.
 */
package io.meltedor.plugin.stamp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes small images for the tests
 */
final class TestImages 
{
	static BufferedImage filled(int width, int height, Color... columns) 
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < columns.length; i++) {
			g.setColor(columns[i]);
			// Band i starts at i × width / n and is width / n wide. With 10 colours on width 10,
			// each band is one column. When the width is not a multiple of n, the right edge stays
			// transparent: width 4 with 3 colours leaves column 3 empty.
			g.fillRect(i * width / columns.length, 0, width / columns.length, height);
		}
		return image;
	}

	static String write(BufferedImage image, String format) throws IOException 
	{
		File file = File.createTempFile("stamp", "." + format);
		file.deleteOnExit();
		ImageIO.write(image, format, file);
		return file.getPath();
	}

	static int countInk(BufferedImage image, Color color, int row) 
	{
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			Color c = new Color(image.getRGB(x, row), true);
			// A pixel counts when its alpha is over 100 and its R, G and B differ from the colour
			// by less than 60 in total, so blended edge pixels close to the colour still count.
			if (c.getAlpha() > 100 && Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen()) + Math.abs(c.getBlue() - color.getBlue()) < 60) {
				count++;
			}
		}
		return count;
	}
}
