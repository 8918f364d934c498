/*
 * Checks how overlays animate frame by frame, with each step call standing for one video frame.
 * The tests cover a fade, read back through the alpha of a rendered pixel; a movement followed by
 * a pause, with a single end notice; a looping movement; and a ticker that takes its next text
 * when its loop restarts.
 */
package io.meltedor.plugin.stamp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AnimationTest 
{
	/**
	 * A 4 x 4 white image at the given opacity, so the alpha of pixel (1, 1) shows the opacity.
	 */
	private static OverlayImage box(int opacity) throws Exception 
	{
		return new OverlayImage(TestImages.write(TestImages.filled(4, 4, Color.WHITE), "png"), opacity, "box", 0, 30, 0);
	}

	private static int alpha(OverlayImage image) 
	{
		return image.getBufferedImage(1.0).getRGB(1, 1) >>> 24;
	}

	@Test
	void fadeShowsInAlphaAndEndsOpaque() throws Exception
	{
		OverlayImage image = box(0);
		// Fades 0 to 100 over 4 steps: two steps are half way, alpha about 128 of 255, and four
		// steps give 255.
		image.addFadingStep(0, 100, 4);
		assertEquals(0, alpha(image));
		image.step();
		image.step();
		assertEquals(128, alpha(image), 2);
		image.step();
		image.step();
		assertEquals(255, alpha(image));
	}

	@Test
	void moveEndsAtItsEndPausesAndTellsListenerOnce() 
	{
		OverlayImage image = new OverlayImage(0, 0, 4, 4, 100, "m", 0, 30, 0);
		AtomicInteger told = new AtomicInteger();
		image.addTerminateListener(told::incrementAndGet);
		// 2.6 steps round to 3, so the first step covers a third of the way: x 30 / 3 = 10 and y
		// 60 / 3 = 20.
		image.addMovementStep(0, 0, 30, 60, 2.6);
		// A 2-step pause. The fourth step starts it and returns false. The fifth takes its last
		// step, so the listener is told. A sixth step finds nothing left and adds no further
		// notice.
		image.addMovementStep(2);
		assertTrue(image.step());
		assertEquals(10, image.getX());
		assertEquals(20, image.getY());
		image.step();
		image.step();
		assertEquals(30, image.getX());
		assertEquals(60, image.getY());
		assertFalse(image.step());
		assertEquals(0, told.get());
		assertFalse(image.step());
		assertFalse(image.step());
		assertEquals(30, image.getX());
		assertEquals(60, image.getY());
		assertEquals(1, told.get());
	}

	@Test
	void loopingMoveStartsAgain() 
	{
		OverlayImage image = new OverlayImage(0, 0, 4, 4, 100, "l", 0, 30, 0);
		AtomicInteger told = new AtomicInteger();
		image.addTerminateListener(told::incrementAndGet);
		image.setLoopAnimation(true);
		// Looping from x 0 to 10 in 2 steps gives 5 and 10, then restarts from the start and gives
		// 5 again. A looping sequence never tells the listener.
		image.addMovementStep(0, 0, 10, 0, 2);
		int[] expected = {5, 10, 5, 10, 5};
		for (int x : expected) {
			image.step();
			assertEquals(x, image.getX());
		}
		assertEquals(0, told.get());
	}

	@Test
	void tickerShowsNextTextFromNextLoopAndScrollsItOff() 
	{
		OverlayImage ticker = new OverlayImage("old", 20, Font.SANS_SERIF, Font.PLAIN, Color.WHITE, 40, 30, 100, "t", 0, 0, false, 0);
		ticker.setLoopAnimation(true);
		// Moves from x 100 to -40, which is minus the 40-pixel text width, in 4 steps.
		ticker.addMovementStep(100, 0, -40, 0, 4);
		for (int i = 0; i < 4; i++) {
			ticker.step();
		}
		assertEquals(-40, ticker.getX());
		// The new text and its width of 80 take effect on the next step, when the loop restarts,
		// so toString still shows the old text before that step. From then on, each loop ends at
		// -80, minus the new width.
		ticker.setNextText("new text", 80);
		assertEquals("OverlayImage[old]", ticker.toString());
		ticker.step();
		assertEquals("OverlayImage[new text]", ticker.toString());
		assertEquals(80, ticker.getBufferedImage(1.0).getWidth());
		for (int loop = 0; loop < 2; loop++) {
			for (int i = loop == 0 ? 1 : 0; i < 4; i++) {
				ticker.step();
			}
			assertEquals(-80, ticker.getX());
		}
	}
}
