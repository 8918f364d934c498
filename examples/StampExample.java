/*
 * Builds a 1280 x 720 canvas holding an image that fades in, a boxed text that moves, a clock, a
 * countdown and, when five arguments are given, a web page. It then steps the canvas for one
 * second's worth of frames, writes the last render as PNG and prints the size of the host buffer.
 * Children are added to the canvas with their positions. The web overlay is first stepped on its
 * own until a step returns true, so that the PNG can hold the page.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.imageio.ImageIO;

import io.meltedor.plugin.stamp.OverlayImage;
import io.meltedor.plugin.stamp.api.HtmlOverlay;
import io.meltedor.plugin.stamp.api.TextBox;

/**
 * Does the video host's part: composes overlays on a 1280 x 720 canvas, steps it for a
 * second of 30 fps frames, writes the result as PNG and hands on the host buffer.
 * Usage: StampExample <image> <text> <out.png> [<page url> <chromedriver url>]
 */
public class StampExample 
{
	public static void main(String[] args) throws Exception 
	{
		// Because fps is a double, the canvas, the children and the movement all share one frame
		// rate, and the frame loop below runs fps times, which is one second.
		double fps = 30;
		OverlayImage canvas = new OverlayImage(0, 0, 1280, 720, 100, "canvas", 0, fps, 0);

		OverlayImage image = new OverlayImage(args[0], 0, "image", 0, fps, 1);
		// Fades from opacity 0 to 100 over fps steps, so the image is fully shown after one
		// second.
		image.addFadingStep(0, 100, fps);
		canvas.addOverlayImage(image, 20, 20);

		OverlayImage text = new OverlayImage(args[1], 32, "DejaVu Sans", Font.BOLD, Color.WHITE, 500, 44, 100, "text", 0, 2, false, 0);
		text.setBox(new TextBox(8, 2, 12, Color.DARK_GRAY, Color.WHITE, 80, 100));
		// Set right after the box, with the text's own 500 x 44 size, as in the box test.
		text.setMeasuredDimensions(new Dimension(500, 44));
		// Moves x from 0 to 300 over one second while y stays at 600, the same y that
		// addOverlayImage is given below.
		text.addMovementStep(0, 600, 300, 600, fps);
		canvas.addOverlayImage(text, 0, 600);

		canvas.addOverlayImage(new OverlayImage(new SimpleDateFormat("HH:mm:ss"), 28, "DejaVu Sans", Font.PLAIN, Color.YELLOW, 160, 40, 100, "clock", 0, 3), 1100, 20);
		canvas.addOverlayImage(new OverlayImage(10, 28, "DejaVu Sans", Font.PLAIN, Color.RED, 60, 40, 100, "countdown", 0, 4), 1100, 70);

		OverlayImage web = null;
		if (args.length > 4) {
			List<String> options = List.of("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-background-networking", "--disable-component-update",
					"--disable-sync", "--no-first-run", "--user-data-dir=" + Files.createTempDirectory("stamp-chrome"));
			// Browser sizes of 0 take the overlay's 640 x 360, and crops of 0 show the whole page.
			// args[4] is the chromedriver URL, and options are the browser's switches, with a
			// fresh temporary user data directory for each run.
			web = new OverlayImage(new HtmlOverlay(args[3], 0, 0, 0, 0, 0, 0), 640, 360, 5, 0, "web", 100, fps, args[4], options, 80);
			canvas.addOverlayImage(web, 600, 200);
			// The first step plus up to 300 more, 100 ms apart, give the page about 30 s to load;
			// the loop stops as soon as a step returns true.
			web.step();
			for (int i = 0; i < 300 && !web.step(); i++) {
				Thread.sleep(100);
			}
		}

		// Takes fps frames 1000 / fps ms apart, about 33 ms at 30 fps, so the clock and the
		// countdown move roughly in real time.
		for (int frame = 0; frame < fps; frame++) {
			canvas.step();
			// Renders every frame as a host would; only the render after the loop is written.
			canvas.getBufferedImage(1.0);
			Thread.sleep((long) (1000 / fps));
		}
		ImageIO.write(canvas.getBufferedImage(1.0), "png", new File(args[2]));
		System.out.println("Host buffer: " + canvas.getWowzaCompatibleImageBuffer(1.0).length + " bytes");

		if (web != null) {
			// Closes the web overlay, which ends its browser; the web page test checks that the
			// browser process is gone after this call.
			web.closeResources();
		}
		System.exit(0);
	}
}
