/*
 * Checks the pixel bytes handed to the host. For a 2 x 2 and a 400 x 300 image, the whole buffer
 * must hold B, G, R, A for each pixel. The clipped buffer must keep only the part of an overlay
 * that lies inside a frame of a given size, together with that part's width and height.
 */
package io.meltedor.plugin.stamp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class HostBufferTest 
{
	@Test
	void wholeImageComesInHostByteOrder() throws Exception 
	{
		OverlayImage small = new OverlayImage(TestImages.write(TestImages.filled(2, 2, new Color(10, 20, 30), new Color(40, 50, 60)), "png"), 100, "s", 0, 30, 0);
		// Colour (10, 20, 30) comes out as 30, 20, 10 followed by alpha 255, which is -1 as a Java
		// byte; each 8-byte row holds the two column colours.
		byte[] expectedRow = {30, 20, 10, -1, 60, 50, 40, -1};
		byte[] buffer = small.getWowzaCompatibleImageBuffer(1.0);
		assertEquals(16, buffer.length);
		for (int i = 0; i < buffer.length; i++) {
			assertEquals(expectedRow[i % 8], buffer[i], "byte " + i);
		}

		OverlayImage large = new OverlayImage(TestImages.write(TestImages.filled(400, 300, new Color(1, 2, 3)), "png"), 100, "l", 0, 30, 0);
		buffer = large.getWowzaCompatibleImageBuffer(1.0);
		assertEquals(400 * 300 * 4, buffer.length);
		for (int i = 0; i < buffer.length; i += 4) {
			assertArrayEquals(new byte[] {3, 2, 1, -1}, new byte[] {buffer[i], buffer[i + 1], buffer[i + 2], buffer[i + 3]}, "pixel " + i / 4);
		}
	}

	@Test
	void clippedBufferHoldsThePartInsideTheFrame() throws Exception 
	{
		Color[] columns = new Color[10];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new Color(i * 20, 0, 0);
		}
		OverlayImage image = new OverlayImage(TestImages.write(TestImages.filled(10, 10, columns), "png"), 100, "c", 0, 30, 0);

		// At x -4, the four left columns fall outside, leaving 6 columns. Byte 2 is the red of
		// column 4, 4 × 20 = 80. Byte 6 × 4 + 6 is the red of the second kept pixel in the second
		// row, which is column 5, so 100.
		image.setPos(-4, 2);
		RawDataWithDimensions left = image.getWowzaCompatibleBufferClipped(1.0, 20, 20).get();
		assertEquals(6, left.getWidth());
		assertEquals(10, left.getHeight());
		assertEquals(6 * 10 * 4, left.getData().length);
		assertEquals(80, left.getData()[2]);
		assertEquals(100, left.getData()[6 * 4 + 6]);

		// At (16, 12) in a 20 x 20 frame, 4 columns and 8 rows remain. Byte 2 is the red of column
		// 0, which is 0. Byte 4 × 4 + 3 × 4 + 2 is row 1, column 3, with red 60.
		image.setPos(16, 12);
		RawDataWithDimensions right = image.getWowzaCompatibleBufferClipped(1.0, 20, 20).get();
		assertEquals(4, right.getWidth());
		assertEquals(8, right.getHeight());
		assertEquals(0, right.getData()[2]);
		assertEquals(60, right.getData()[4 * 4 + 3 * 4 + 2]);

		image.setPos(17, 0);
		assertEquals(Optional.empty(), image.getWowzaCompatibleBufferClipped(1.0, 20, 20));
	}
}
