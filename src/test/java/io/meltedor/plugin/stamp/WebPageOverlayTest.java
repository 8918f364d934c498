/*
 * Checks a web page overlay against a real browser. The test starts chromedriver on a free port,
 * writes a local page with a transparent body and a green block at x 480, and steps until a
 * rendered frame shows the green. It checks the uncropped frame, and that closing the overlay ends
 * the browser, which is found by its user data directory. A second overlay checks that a crop of
 * 0.5 shifts the page and that the result reaches the host buffer in B, G, R, A order.
 */
package io.meltedor.plugin.stamp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.meltedor.plugin.stamp.api.HtmlOverlay;

/**
 * Runs against Debian's chromium and chromium-driver, started here on a free port
 */
class WebPageOverlayTest 
{
	/**
	 * Opaque pure green in ARGB, the form getRGB returns.
	 */
	private static final int GREEN = 0xff00ff00;

	private static Process chromeDriver;
	private static String chromeDriverUrl;
	private static String page;

	@BeforeAll
	static void startChromeDriver() throws Exception 
	{
		int port;
		// Port 0 makes the OS pick a free port, which is read and then released for chromedriver.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Output is discarded, so the driver never blocks on a pipe that nobody reads.
		chromeDriver = new ProcessBuilder("chromedriver", "--port=" + port).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		chromeDriverUrl = "http://localhost:" + port;
		File html = File.createTempFile("stamp", ".html");
		html.deleteOnExit();
		// The block spans x 480 to 639 and y 0 to 99, on a transparent body with no margin, inside
		// the 640 x 360 overlay.
		Files.writeString(html.toPath(), "<html><body style='margin:0;background:transparent'>"
				+ "<div style='margin-left:480px;width:160px;height:100px;background:#00ff00'></div></body></html>");
		page = html.toURI().toString();
	}

	@AfterAll
	static void stopChromeDriver() 
	{
		chromeDriver.destroy();
	}

	private static BufferedImage firstFrame(OverlayImage overlay) throws Exception 
	{
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			if (overlay.step()) {
				BufferedImage image = overlay.getBufferedImage(1.0);
				// (500, 10) is green in the whole page, and (170, 10) in the page cropped by half:
				// 480 - 0.5 × 640 = 160, so the block starts at x 160. Frames taken before the
				// page loads lack the green, so stepping continues.
				if (image.getRGB(170, 10) == GREEN || image.getRGB(500, 10) == GREEN) {
					return image;
				}
			}
			Thread.sleep(100);
		}
		// fail throws; the return only gives the method its BufferedImage type.
		return fail("no frame of the page within 30 s");
	}

	private static boolean browserRuns(String userDataDir) 
	{
		// Finds the browser by its own user data directory on the command line; a process whose
		// command line cannot be read counts as no match.
		return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains(userDataDir));
	}

	private static OverlayImage open(double cropX, String userDataDir) 
	{
		List<String> options = List.of("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
				"--disable-component-update", "--disable-sync", "--no-first-run", "--user-data-dir=" + userDataDir);
		// Browser sizes of 0 take the overlay's 640 x 360; only cropX varies between the two
		// overlays.
		return new OverlayImage(new HtmlOverlay(page, 0, 0, cropX, 0, 0, 0), 640, 360, 0, 0, "web", 100, 30, chromeDriverUrl, options, 80);
	}

	@Test
	void pageFramesAreShownCroppedAndBrowserQuits() throws Exception 
	{
		String userDataDir = Files.createTempDirectory("stamp-chrome").toString();
		OverlayImage whole = open(0, userDataDir);
		BufferedImage image = firstFrame(whole);
		assertEquals(GREEN, image.getRGB(500, 10));
		assertEquals(0, image.getRGB(10, 10) >>> 24);
		assertEquals(0, image.getRGB(500, 150) >>> 24);
		assertTrue(browserRuns(userDataDir));
		whole.closeResources();
		long deadline = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s, since the browser process can take a moment to exit after
		// closeResources.
		while (browserRuns(userDataDir) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertFalse(browserRuns(userDataDir));

		OverlayImage cropped = open(0.5, Files.createTempDirectory("stamp-chrome").toString());
		try {
			image = firstFrame(cropped);
			assertEquals(GREEN, image.getRGB(170, 10));
			assertEquals(0, image.getRGB(10, 10) >>> 24);
			byte[] buffer = cropped.getWowzaCompatibleImageBuffer(1.0);
			assertEquals(640 * 360 * 4, buffer.length);
			// Row 10, column 170 starts at byte (10 × 640 + 170) × 4. Green arrives as B 0, G 255,
			// R 0, A 255, which are the bytes 0, -1, 0, -1.
			int pixel = (10 * 640 + 170) * 4;
			assertArrayEquals(new byte[] {0, -1, 0, -1}, new byte[] {buffer[pixel], buffer[pixel + 1], buffer[pixel + 2], buffer[pixel + 3]});
		}
		finally {
			// Closed in finally, so the browser ends even when an assertion fails.
			cropped.closeResources();
		}
	}
}
