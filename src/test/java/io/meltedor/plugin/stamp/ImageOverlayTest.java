/*
 * Checks image overlays. The tests load images from a file path and from a base64 data URI, and
 * check opacity and scale, and a JPEG without alpha. They check that animated GIF frames are paced
 * to the video frame rate and are kept after the file is deleted. A canvas is checked for stacking
 * its children by z order, clearing a rectangle and applying a filter. GIFs are written here with
 * the JDK's GIF writer; the other images come from TestImages.
 */
package io.meltedor.plugin.stamp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class ImageOverlayTest 
{
	/**
	 * The colours of the test GIF's frames, in order, so the frame after n steps of the GIF is
	 * COLOURS[n % 3].
	 */
	private static final Color[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};

	@Test
	void imageFromFileAndDataUriAtOpacityAndScale() throws Exception 
	{
		// A 4 x 2 image with the left half red and the right half blue, so (0, 0) is red and (3,
		// 1) is blue.
		String png = TestImages.write(TestImages.filled(4, 2, Color.RED, Color.BLUE), "png");
		String dataUri = "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(new File(png).toPath()));
		for (String source : new String[] {png, dataUri}) {
			BufferedImage image = new OverlayImage(source, 100, "i", 0, 30, 0).getBufferedImage(1.0);
			assertEquals(Color.RED.getRGB(), image.getRGB(0, 0));
			assertEquals(Color.BLUE.getRGB(), image.getRGB(3, 1));
		}
		OverlayImage half = new OverlayImage(png, 50, "i", 0, 30, 0);
		// Opacity 50 gives an alpha of about 128 of 255, and scale 0.5 turns 4 x 2 into 2 x 1.
		assertEquals(128, half.getBufferedImage(1.0).getRGB(0, 0) >>> 24, 1);
		BufferedImage scaled = half.getBufferedImage(0.5);
		assertEquals(2, scaled.getWidth());
		assertEquals(1, scaled.getHeight());

		// An RGB image written as JPEG, which has no alpha; JPEG loses some colour, so blue is
		// checked with a tolerance of 8.
		BufferedImage rgb = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		rgb.createGraphics().drawImage(TestImages.filled(8, 8, Color.BLUE), 0, 0, null);
		BufferedImage jpeg = new OverlayImage(TestImages.write(rgb, "jpg"), 100, "j", 0, 30, 0).getBufferedImage(1.0);
		assertEquals(255, jpeg.getRGB(4, 4) & 0xff, 8);
	}

	@Test
	void dataUriWithoutBase64Fails() 
	{
		// A data URI without ;base64 is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new OverlayImage("data:image/png,abc", 100, "i", 0, 30, 0));
	}

	private static String animatedGif() throws Exception 
	{
		// Three 4 x 4 frames written with no metadata; the pacing test expects such a GIF to show
		// 10 frames a second.
		File file = File.createTempFile("stamp", ".gif");
		file.deleteOnExit();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (Color c : COLOURS) {
				BufferedImage frame = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = frame.createGraphics();
				g.setColor(c);
				g.fillRect(0, 0, 4, 4);
				writer.writeToSequence(new IIOImage(frame, null, null), null);
			}
			writer.endWriteSequence();
		}
		return file.getPath();
	}

	@Test
	void gifFramesAdvanceAtGifPace() throws Exception 
	{
		String gif = animatedGif();
		for (double videoFps : new double[] {30, 10}) {
			OverlayImage image = new OverlayImage(gif, 100, "g", 0, videoFps, 0);
			assertTrue(image.isAnimGif());
			assertEquals(3, image.getFrameCount());
			// At 30 fps each GIF frame lasts 3 steps, and at 10 fps one step. step / perFrame % 3
			// picks the colour: for example, step 4 at 30 fps gives 4 / 3 = 1, which is green.
			int perFrame = (int) (videoFps / 10);
			for (int step = 1; step <= 6; step++) {
				image.step();
				Color expected = COLOURS[step / perFrame % 3];
				assertEquals(expected.getRGB(), image.getBufferedImage(1.0).getRGB(1, 1), videoFps + " fps, step " + step);
			}
		}
	}

	@Test
	void gifImageStepsKeepTheLoadedFrames() throws Exception 
	{
		String gif = animatedGif();
		OverlayImage image = new OverlayImage(gif, 100, "g", 0, 10, 0);
		// An image step over 2 steps: step 1 shows green and step 2 blue.
		image.addImageStep(0, 1, 2);
		// Deleting the file shows that the frames come from memory and are not read again from
		// disk.
		assertTrue(new File(gif).delete());
		for (int step = 1; step <= 2; step++) {
			assertTrue(image.step());
			assertEquals(COLOURS[step % 3].getRGB(), image.getBufferedImage(1.0).getRGB(1, 1));
		}
	}

	@Test
	void childrenAreComposedInZOrderClearedAndFiltered() throws Exception 
	{
		OverlayImage canvas = new OverlayImage(0, 0, 20, 20, 100, "canvas", 0, 30, 0);
		OverlayImage red = new OverlayImage(TestImages.write(TestImages.filled(10, 10, Color.RED), "png"), 100, "r", 0, 30, 1);
		OverlayImage blue = new OverlayImage(TestImages.write(TestImages.filled(10, 10, Color.BLUE), "png"), 100, "b", 0, 30, 2);
		// blue is added first but has z 2, above red's 1, so where they overlap, at (7, 7), blue
		// shows: z order decides, not the order of adding.
		canvas.addOverlayImage(blue, 5, 5);
		canvas.addOverlayImage(red, 0, 0);
		BufferedImage image = canvas.getBufferedImage(1.0);
		assertEquals(Color.RED.getRGB(), image.getRGB(2, 2));
		assertEquals(Color.BLUE.getRGB(), image.getRGB(7, 7));
		// (17, 2) lies outside both children, so the canvas stays fully transparent there.
		assertEquals(0, image.getRGB(17, 2));

		canvas.removeOverlayImage(blue);
		canvas.setClearRectX(-15);
		canvas.setClearRectY(0);
		canvas.setClearRectW(2);
		canvas.setClearRectH(-10);
		// AffineTransform(-1, 0, 0, 1, 20, 0) mirrors x to 20 - x, so red's columns 9 to 1 land on
		// 11 to 19, and (2, 2) becomes transparent; with the cleared area, (13, 7) and (12, 12)
		// are transparent too.
		canvas.addFilter(new AffineTransformOp(new AffineTransform(-1, 0, 0, 1, 20, 0), AffineTransformOp.TYPE_NEAREST_NEIGHBOR));
		canvas.step();
		image = canvas.getBufferedImage(1.0);
		assertEquals(Color.RED.getRGB(), image.getRGB(11, 7));
		assertEquals(0, image.getRGB(13, 7));
		assertEquals(0, image.getRGB(12, 12));
		assertEquals(0, image.getRGB(2, 2));
	}
}
