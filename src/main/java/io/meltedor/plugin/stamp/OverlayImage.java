/*
 * Renders one overlay layer into 4-byte ABGR images and byte buffers, one set per scale factor. A
 * layer is a plain canvas for children, a still or animated GIF image, plain, HTML, clock or
 * countdown text, or a remote Chrome screencast. Children are drawn in ascending z order. For each
 * video frame the caller runs step() first: it advances the fading, movement and image animations,
 * GIF frames, clock and countdown, and clears the render cache when output may differ. Then
 * getBufferedImage or one of the buffer getters redraws the layer, or returns the cached image.
 * Browser frames are decoded on background threads and handed to the render thread through an
 * AtomicReference and a flag.
 */
package io.meltedor.plugin.stamp;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.meltedor.plugin.stamp.api.HtmlOverlay;
import io.meltedor.plugin.stamp.api.TextBox;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.JLabel;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.IOUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.Event;
import org.openqa.selenium.devtools.HasDevTools;
import org.openqa.selenium.devtools.v114.dom.model.RGBA;
import org.openqa.selenium.devtools.v114.emulation.Emulation;
import org.openqa.selenium.devtools.v114.page.Page;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayImage 
{
	private Logger logger = LoggerFactory.getLogger(OverlayImage.class);
	
	/**
	 * Opacity as a percentage. Image and child drawing divide it by 100 and withOpacity multiplies
	 * it by 2.55, so 100 is fully opaque. fadingEvents overwrites it in step(), and a value of 0
	 * or less skips all drawing in getBufferedImage.
	 */
	private int currentOpacity;
	
	/**
	 * Map of buffer images. Key is scale factor
	 */
	private Map<Double, BufferedImage> finalBufferedImageMap = new HashMap<>();
	
	/**
	 * Caches the already rendered images
	 */
	private Map<Double, BufferedImage> renderedImageCache = new HashMap<>();	
	
	/**
	 * Map of byte buffers. Key is scale factor, same as in {@link #finalBufferedImageMap}
	 * 
	 */
	private Map<Double,byte[]> tempBufferMap = new HashMap<>();
	/**
	 * Position inside the parent at scale 1.0. The get...(scaled) accessors multiply it by the
	 * scale and truncate toward zero.
	 */
	private int xPos = 0;
	private int yPos = 0;
	/**
	 * Unscaled size. Buffers for scales other than 1.0 are allocated lazily from these values on
	 * the first request for that scale.
	 */
	private int width = 0;
	private int height = 0;

	/**
	 * An area we want to clear
	 */
	private int clearRectX = 0;

	/**
	 * An area we want to clear
	 */
	private int clearRectY = 0;

	/**
	 * An area we want to clear
	 */
	private int clearRectW = 0;

	/**
	 * An area we want to clear
	 */
	private int clearRectH = 0;
	
	/**
	 * Position before the latest step(), exposed scaled through getPreviousXPos and
	 * getPreviousYPos.
	 */
	private int prevXPos;
	private int prevYPos;
	
	/**
	 * fadingEvents drives currentOpacity, and imageRotateEvents only triggers an image reload. The
	 * two movement queues drive x and y separately; addMovementStep always feeds both the same
	 * step count so they stay in lockstep.
	 */
	private AnimationEvents fadingEvents = new AnimationEvents();
	private AnimationEvents imageRotateEvents = new AnimationEvents();
	private AnimationEvents xPosMovementEvents = new AnimationEvents();
	private AnimationEvents yPosMovementEvents = new AnimationEvents();
	
	/**
	 * Kept sorted by ascending z, so lower z is painted first and ends up underneath.
	 */
	private List<OverlayImage> childrenList = new ArrayList<>();
	
	/**
	 * Which of these three is non-null depends on the constructor used, and that decides how
	 * getBufferedImage draws the layer.
	 */
	private ImageAttributes myImage = null;
	private TextAttributes myText = null;
	private HtmlOverlay htmlOverlay;
	private String sourceId;
	private int sourceHash;
	
	/**
	 * Set by readGifImage when a GIF has more than one frame. step() moves currentFramePointer
	 * through frames, and getImageBuf serves that frame.
	 */
	private boolean animGif;
	private int animGifFrameCycle = 0;
	private int currentFramePointer;
	private int frameCount;
	private List<BufferedImage> frames = new ArrayList<>();
	/**
	 * A byte-backed 4-byte-per-pixel type. transferImage relies on this when it casts the raster
	 * to DataBufferByte and uses 4-bytes-per-pixel offsets.
	 */
	static final int DESIRED_BYTE_ORDER = BufferedImage.TYPE_4BYTE_ABGR;
	/**
	 * One pool shared by all instances, used for the TwistBytesTask pass in transferImage.
	 */
	private static final ForkJoinPool pool = new ForkJoinPool(16);
	/**
	 * Created only by the HTML constructor. It runs both the browser setup and the PNG decoding of
	 * screencast frames.
	 */
	private ExecutorService pngDecoders;
	private double videoFps;
	
	private boolean clock = false;
	private DateFormat pattern;
	private int z;
	/**
	 * Stays 0 for non-countdown layers, so the "remaining time > 0" checks in step() and
	 * handleText are false for them.
	 */
	private long countDownEndTimeMillis;
	
	private List<BufferedImageOp> filters;
	
	/**
	 * Rectangles the children occupied in the last render. The next render clears only these areas
	 * instead of the whole canvas.
	 */
	private List<Rectangle> rectanglesToClearNext = new LinkedList<>();
	
	private TextBox box;
	
	/**
	 * Must be set before rendering once a box is set, because handleText sizes the bubble from it.
	 */
	private Dimension measuredDimensions;
	
	/**
	 * Width applied through setDimensions when queued next-loop text replaces the current text in
	 * step().
	 */
	private int nextWidth;

	private CompletableFuture<WebDriver> driver;

	/**
	 * Written by decoder threads and read by the render thread. The flag starts true, so the first
	 * step() of an HTML layer reports a change.
	 */
	private AtomicReference<BufferedImage> lastWebScreenshot = new AtomicReference<>();

	private AtomicBoolean newScreenshotFlag = new AtomicBoolean(true);
	
	/**
	 * Creates a layer with no image or text of its own, used as a canvas for children at the given
	 * position.
	 */
	public OverlayImage(int x, int y, int width, int height, int opacity, String sourceId, int sourceHash, double videoFps, int z)
	{
		this.currentOpacity = opacity;
		this.xPos = x;
		this.yPos = y;
		this.videoFps = videoFps;
		this.z = z;
		this.sourceId = sourceId;
		this.sourceHash = sourceHash;
		setDimensions(width, height);
	}

	public OverlayImage (
			String txt, 
			int size, 
			String fName, 
			int fStyle,
			Color fColor,
			int width,
			int height,
			int opacity,
			String sourceId, 
			int sourceHash, 
			int z, 
			boolean wrapText, 
			int wrapWidth) 
	{
		// The text's own offset inside the layer is 0,0. The layer position stays 0,0 until
		// addOverlayImage or setPos moves it.
		myText = new TextAttributes(txt, size, fName, fStyle, fColor,0,0);
		myText.setWrapText(wrapText);
		myText.setWrapWidth(wrapWidth);
		// HTML is detected case-insensitively only when the whole string starts with <html> and
		// ends with </html>. Leading or trailing whitespace keeps it plain text.
		if (txt.toLowerCase().startsWith("<html>") && txt.toLowerCase().endsWith("</html>")) {
			myText.setHtml(true);
		}
		
		this.currentOpacity = opacity;
		this.z = z;
		this.sourceId = sourceId;
		this.sourceHash = sourceHash;
		setDimensions(width, height);
	}
	
	public OverlayImage (
			DateFormat pattern, 
			int size, 
			String fName, 
			int fStyle,
			Color fColor,
			int width,
			int height,
			int opacity,
			String sourceId, 
			int sourceHash, 
			int z) 
	{
		this.clock = true;
		this.pattern = pattern;
		// The pattern's toString is only a placeholder. handleText replaces it with the formatted
		// current time on every render.
		myText = new TextAttributes(pattern.toString(), size, fName, fStyle, fColor,0,0);
		this.currentOpacity = opacity;
		this.z = z;
		this.sourceId = sourceId;
		this.sourceHash = sourceHash;
		setDimensions(width, height);
	}
	


	public OverlayImage(
			int countDown, 
			int size, 
			String fName, 
			int fStyle,
			Color fColor,
			int width,
			int height,
			int opacity,
			String sourceId, 
			int sourceHash, 
			int z) 
	
	{
		// The end time is one second minus 1 ms later than countDown seconds, so integer-second
		// display starts at countDown. For example, with countDown 5 the remaining time is 5999
		// ms, shown as "5". The display drops to "4" after 1 s and shows "0" during the last
		// second. Once the remaining time reaches 0 the text is no longer updated, so "0" stays.
		this.countDownEndTimeMillis = System.currentTimeMillis() + 1000 * (countDown+1) - 1;
		myText = new TextAttributes(Integer.toString(countDown), size, fName, fStyle, fColor,0,0);
		this.currentOpacity = opacity;
		this.z = z;
		this.sourceId = sourceId;
		this.sourceHash = sourceHash;
		setDimensions(width, height);
	}
	
	  
    public OverlayImage(
            HtmlOverlay htmlOverlay, 
            int width,
            int height,
            int z, 
            int sourceHash, 
            String sourceId, 
            int opacity, 
            double videoFps, 
            String chromeDriverUrl, 
            List<String> chromeOptions, 
            int quality) {
        this.htmlOverlay = htmlOverlay;
        this.z = z;
        this.sourceId = sourceId;
        this.sourceHash = sourceHash;
        this.currentOpacity = opacity;
        this.videoFps = videoFps;
        
        if (pngDecoders == null) {
        	pngDecoders = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("PngDecoder-%d").build());
        }
        
        // A positive browser size from the overlay overrides the given width and height, for both
        // the window and the screencast.
        int effectiveW = htmlOverlay.getBrowserWidth() > 0 ? htmlOverlay.getBrowserWidth() : width;
        int effectiveH = htmlOverlay.getBrowserHeight() > 0 ? htmlOverlay.getBrowserHeight() : height;

        // Place an initial dummy frame with the given dimensions to the map so that otherwise parts of stamp functionality
        // won't break. It will be replaced with the actual browser frame as soon as it's available

        setDimensions(effectiveW, effectiveH);

        // Now create the actual driver in a non-blocking fashion. Once it's ready, screencast frames
        // are decoded into lastWebScreenshot and picked up by the step() method

        driver = CompletableFuture.supplyAsync(() -> {
            try {
            	ChromeOptions options = new ChromeOptions();
                // This is a JVM-wide system property. It is set before RemoteWebDriver is built so
                // Selenium picks the JDK HTTP client.
                System.setProperty("webdriver.http.factory", "jdk-http-client");
                options.addArguments("--window-size=" + effectiveW + "," + effectiveH);
                
                // Caller options are added after the window size.
                options.addArguments(chromeOptions);
                
                WebDriver driver = null;

                try {
                    info("Instantiating remote web driver with url " + chromeDriverUrl);

                    driver = new RemoteWebDriver(new URL(chromeDriverUrl), options);
                    // Augmenter adds the HasDevTools capability to the remote driver, which the
                    // cast on the next line needs.
                    driver = new Augmenter().augment(driver);
                    DevTools devTools = ((HasDevTools) driver).getDevTools();
                    devTools.createSession();
                    
                    // An alpha 0 default background makes pages without their own background come
                    // out transparent in the screencast.
                    devTools.send(Emulation.setDefaultBackgroundColorOverride(Optional.of(new RGBA(0, 0, 0, Optional.of(0)))));                

                    info("Navigating to URL " + htmlOverlay.getUrl());
                    
                    driver.get(htmlOverlay.getUrl());

                    // Each frame is acknowledged at once, because the DevTools screencast waits
                    // for acknowledgements before sending more frames. The slow PNG decode is then
                    // handed to pngDecoders so the DevTools event thread is not blocked.
                    devTools.addListener(new Event<>("Page.screencastFrame",
                            input -> {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> payload = input.read(Map.class);
                                Long sessionId = (Long) payload.get("sessionId");

                                info("Screencast frame has arrived: " + sessionId + " Thread: " + Thread.currentThread().getName());

                                // acknowledge
                                devTools.send(Page.screencastFrameAck(sessionId.intValue()));

                                String base64Png = (String) payload.get("data");
                                
                                long eventTick = System.currentTimeMillis();
                                pngDecoders.submit(() -> {
                                	BufferedImage shot;
									try {
										shot = ImageIO.read(new Base64InputStream(new ByteArrayInputStream(base64Png.getBytes(StandardCharsets.UTF_8))));
										info("Time until shot ready: " + (System.currentTimeMillis() - eventTick));
										// Each crop value works the same way: above 0 and below 1
										// is a fraction of the constructor's width or height, 1 or
										// more is absolute pixels, and 0 or less means offset 0 or
										// full size. For example, cropX 0.25 with width 800 gives
										// x = 200.
										int x;
										if (htmlOverlay.getCropX() > 0) {
											if (htmlOverlay.getCropX() < 1) {
												x = (int) Math.round(width * htmlOverlay.getCropX());
											}
											else {
												x = (int) htmlOverlay.getCropX();
											}
										}
										else {
											x = 0;
										}
										
										int y;
										if (htmlOverlay.getCropY() > 0) {
											if (htmlOverlay.getCropY() < 1) {
												y = (int) Math.round(height * htmlOverlay.getCropY());
											}
											else {
												y = (int) htmlOverlay.getCropY();
											}
										}
										else {
											y = 0;
										}
										int w;
										if (htmlOverlay.getCropWidth() > 0) {
											if (htmlOverlay.getCropWidth() < 1) {
												w = (int) Math.round(width * htmlOverlay.getCropWidth());
											}
											else {
												w = (int) htmlOverlay.getCropWidth();
											}
										}
										else {
											w = width;
										}
										int h;
										if (htmlOverlay.getCropHeight() > 0) {
											if (htmlOverlay.getCropHeight() < 1) {
												h = (int) Math.round(height * htmlOverlay.getCropHeight());
											}
											else {
												h = (int) htmlOverlay.getCropHeight();
											}
										}
										else {
											h = height;
										}
										logger.info("Taking subimage of screencast frame: x = {}, y = {}, w = {}, h = {}", x, y, w, h);
										// The frame always has the full crop size, but the copied
										// sub-image is clamped to the shot's bounds. With w 800, x
										// 0 and a 700 px wide shot, the rightmost 100 px stay
										// transparent.
										BufferedImage frame = new BufferedImage(w, h, DESIRED_BYTE_ORDER);
										frame.createGraphics().drawImage(shot.getSubimage(x, y, Math.min(w, shot.getWidth() - x), Math.min(h, shot.getHeight() - y)), 0, 0, null);
										// The image is published before the flag is raised, so a
										// step() that sees the flag finds the new frame.
										lastWebScreenshot.set(frame);
                                        newScreenshotFlag.set(true);
									} catch (IOException e1) {
										// A frame that fails to decode is only logged; the
										// previous screenshot stays in use.
										logger.error("Error reading image data: " + e1.getMessage(), e1);
									}
                                });
                                return null;
                            }), throwable -> {
                            });
                    // The screencast starts after the listener is registered, so no early frame is
                    // missed. It sends PNG at the given quality, limited to the effective size,
                    // and every frame (everyNthFrame 1).
                    devTools.send(Page.startScreencast(Optional.of(Page.StartScreencastFormat.PNG),
                            Optional.of(quality),
                            Optional.of(effectiveW), Optional.of(effectiveH),
                            Optional.of(1)));
                } catch (Throwable e) {
                    info("Error: " + e.getMessage());
                    info("Quitting webdriver");
                    // If any setup step fails, an already created browser is quit and the future
                    // completes exceptionally through the IllegalStateException.
                    if (driver != null) {
                        driver.quit();
                    }
                    throw new IllegalStateException(e);
                }
                
                return driver;
            }
            catch (Throwable t) {
                // Logs with the stack trace and rethrows, so the failure also surfaces in the
                // driver future.
                error("Error initializing stack: " + t.getMessage(), t);
                throw t;
            }
        }, pngDecoders);
    }
	
	public OverlayImage(
			String filename, 
			int opacity, 
			String sourceId, 
			int sourceHash,
			double videoFps, 
			int z) 
	{
		// The image is read immediately, and the layer size comes from the decoded image or first
		// GIF frame.
		myImage = new ImageAttributes(filename, opacity, 0, 0);
		this.currentOpacity = opacity;
		this.sourceId = sourceId;
		this.sourceHash = sourceHash;
		this.videoFps = videoFps;
		this.z = z;
		setDimensions(myImage.width, myImage.height);
	}

	/**
	 * Replaces only the scale 1.0 entries, with a width*height*4 byte array and a matching image.
	 * Other scales come from getInternalBufferedImage and getTempBuffer.
	 */
	private void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
		this.tempBufferMap.put(1.0d, new byte[width*height*4]);
		this.finalBufferedImageMap.put(1.0d, new BufferedImage(width,height,DESIRED_BYTE_ORDER));
	}	

	public void addOverlayImage(OverlayImage oImage, int x, int y) 
	{
		oImage.xPos = x;
		oImage.yPos = y;
		childrenList.add(oImage);
		// List.sort is stable, so children with equal z keep their insertion order.
		childrenList.sort((o1, o2) -> Integer.compare(o1.z, o2.z));
	}
	
	public  void addFadingStep(double noop_steps) 
	{
		fadingEvents.addAnimationStep(noop_steps);
	}	
	
	public void addFadingStep(int start, int end, double steps) 
	{
		fadingEvents.addAnimationStep(start, end, steps);
	}	

	public  void addImageStep(double noop_steps) 
	{
		imageRotateEvents.addAnimationStep(noop_steps);
	}

	public void addImageStep(int start, int end, double steps) 
	{
		imageRotateEvents.addAnimationStep(start, end, steps);
	}	
	
	public void addMovementStep(double noop_steps) 
	{
		xPosMovementEvents.addAnimationStep(noop_steps);
		yPosMovementEvents.addAnimationStep(noop_steps);
	}

	/**
	 * The same step count goes to both axes so x and y finish each movement together.
	 */
	public void addMovementStep(int xStart, int yStart, int xEnd, int yEnd, double steps) 
	{
		xPosMovementEvents.addAnimationStep(xStart, xEnd, steps);
		yPosMovementEvents.addAnimationStep(yStart, yEnd, steps);
	}

	/**
	 * Advances every animation source by one video frame and returns whether the rendered output
	 * changed. It clears renderedImageCache whenever output may differ, and it recurses into all
	 * children.
	 */
	public boolean step()
	{
		boolean changed = false;
		if (fadingEvents.step()) {
			currentOpacity = fadingEvents.getStepValue();
			changed = true;
			renderedImageCache.clear();
		}
		
		int xPosOriginal = xPos;
		int yPosOriginal = yPos;
	
		// Saved before movement so getPreviousXPos and getPreviousYPos report where the layer was
		// in the previous frame.
		prevXPos = xPos;
		prevYPos = yPos;
		
		if (xPosMovementEvents.step()) {
			xPos = xPosMovementEvents.getStepValue();
			changed |= xPosOriginal != xPos;
			
			// if there is a text change at the next loop and if it is the first step of loop
			if (myText != null && myText.getNextLoopText() != null && !Objects.equals(myText.getText(), myText.getNextLoopText()) && xPosMovementEvents.getCurrentAnimationOperationCurrentStep() == 1) {
				// Queued text is swapped in only on the first step of a movement loop, so the text
				// never changes while it is moving. The layer width then changes to the width
				// passed to setNextText.
				myText.setText(myText.getNextLoopText());
				myText.setNextLoopText(null);
				setDimensions(nextWidth, height);
				changed = true;
				
				AnimationEvents.AnimationOperation animOp = xPosMovementEvents.getCurAnimationOperation();
				animOp.adjustEnd(-nextWidth);
			}
			
			if (changed) {
				renderedImageCache.clear();
			}
		}
		
		if (yPosMovementEvents.step()) {
			yPos = yPosMovementEvents.getStepValue();
			changed |= yPosOriginal != yPos;
			
			if (changed) {
				renderedImageCache.clear();
			}
		}
		
		if ((myImage != null)&&(imageRotateEvents.step())) {
			// The step value is ignored. loadBufferedImage(true) reloads only when filename refers
			// to a different String than the one last loaded.
			imageRotateEvents.getStepValue();
			//you can get stepValue in case you want interpolation-like animations for this
			myImage.loadBufferedImage(true);
			changed = true;
			renderedImageCache.clear();
		}
		
		if (htmlOverlay != null) {
		    // getAndSet consumes the flag, so each new screenshot invalidates the cache exactly
		    // once.
		    if (newScreenshotFlag.getAndSet(false)) {
		        renderedImageCache.clear();
		        changed = true;
		    }
		}
		
		if (animGif) {
			// The GIF frame rate comes from a system property on every step, defaulting to 10. The
			// frame advances every round(videoFps/gifFps) steps; for example, 30/10 gives every
			// 3rd step. A ratio that rounds to 1 or less advances the frame on every step.
			double gifFps = Double.parseDouble(System.getProperty("stamp.gif.fps", "10"));
			//there is a counter to control if gif's frames will be skipped or not
			animGifFrameCycle++;
			if (animGifFrameCycle >= (int) Math.round((videoFps/gifFps))) {
				animGifFrameCycle = 0;
			}
			
			//if counter is equal to 0, in other words it is the time
			//to change the frame. Serve next frame
			if (animGifFrameCycle == 0) {
				currentFramePointer++;
				if (currentFramePointer == frameCount) {
					currentFramePointer = 0;
				}
				changed = true;
				renderedImageCache.clear();
			}
		}

		if (clock) {
			// The cache is always cleared, but a change is reported only when the formatted time
			// differs from the current text. The text itself is updated in handleText.
			String s = pattern.format(new Date());
			changed |= !s.equals(myText.getText());
			renderedImageCache.clear();
		}
		
		if (countDownEndTimeMillis - System.currentTimeMillis() > 0) {
			String c = countDownString();
			changed |= !c.equals(myText.getText());
			renderedImageCache.clear();
		}
		
		for (OverlayImage img: childrenList) {
			// Unlike ||, the |= operator does not short-circuit, so every child is stepped even
			// after a change was found.
			changed |= img.step();
		}
		
		// If this image has children, then they will need to be redrawn, so clear the render cache
		if (!childrenList.isEmpty()) {
			renderedImageCache.clear();
		}
		
		return changed;
	}
	
	private String countDownString() {
		// The long division already truncates, so floor and round leave the value unchanged. For
		// example, 4321 ms remaining gives "4".
		return Long.toString(Math.round(Math.floor((countDownEndTimeMillis - System.currentTimeMillis()) / 1000)));
	}
	

	public byte[] getWowzaCompatibleImageBuffer(double scaled) 
	{
		// Returns the same per-scale array on every call, so each call overwrites what the
		// previous caller received.
		byte[] retVal = getTempBuffer(scaled);
		
		transferImage(getBufferedImage(scaled),retVal);

		return retVal;
	}

	/**
	 * Returns an image buffer for the part of this image which intersects with
	 * the given rectangle. The returned object may also be empty, if the resulting
	 * image cut is too small   
	 * @param w
	 * @param h
	 * 
	 * @return
	 */
	public Optional<RawDataWithDimensions> getWowzaCompatibleBufferClipped(double scaled, int w, int h) {
		BufferedImage bufferedImage = getBufferedImage(scaled);
		// w and h are the target frame size. For example, with xPos -50, w 1280 and a 300 px wide
		// image, clipX is 50 and the width is capped at 250. With xPos 1200 the width is 1280 -
		// 1200 = 80. A result of 3 px or less in either direction, including negative when the
		// layer is off-screen, gives an empty result.
		int clipX = getXPos(scaled) < 0 ? -getXPos(scaled) : 0;
		int clipY = getYPos(scaled)	< 0 ? -getYPos(scaled) : 0;
		int subImgWidth = getXPos(scaled) < 0 ? w :  w - getXPos(scaled);
		if (subImgWidth + clipX > bufferedImage.getWidth()) {
			subImgWidth = bufferedImage.getWidth() - clipX;
		}
		int subImgHeight = getYPos(scaled) < 0 ? h : h - getYPos(scaled);
		if (subImgHeight + clipY > bufferedImage.getHeight()) {
			subImgHeight = bufferedImage.getHeight() - clipY;
		}
		if (subImgWidth > 3 && subImgHeight > 3) {
			byte[] retVal = new byte[subImgWidth * subImgHeight * 4];
			transferImage(bufferedImage,retVal,clipX, clipY, subImgWidth, subImgHeight);
			return Optional.of(new RawDataWithDimensions(retVal, subImgWidth, subImgHeight));
		}
		else {
			return Optional.empty();
		}
	}

	/**
	 * Render statistics shared by all instances and incremented only in getBufferedImage.
	 */
	static long cacheHit = 1, cacheMiss = 1, getBufferedImageCounter = 0;

	/**
	 * Returns the cached image for this scale, or redraws it. The drawing order is: clearing, own
	 * image, children, text, then the clear-rect cut-out. An HTML screenshot then replaces the
	 * canvas, and filters run last.
	 */
	public BufferedImage getBufferedImage(double scaleFactor) 
	{
		getBufferedImageCounter++;
		
		BufferedImage cachedImage = renderedImageCache.get(scaleFactor);
		if (cachedImage != null) {
			cacheHit++;
			return cachedImage;
		}
		
		cacheMiss++;
		
		BufferedImage bImage = getInternalBufferedImage(scaleFactor);
		Graphics2D g = bImage.createGraphics();
		
		// A childless layer is cleared completely. A parent clears only the areas its children
		// covered last time, since every child is drawn again.
		if (childrenList.isEmpty()) {
			clearTheOldImageOut(scaleFactor, g);
		}
		else {
			g.setComposite(AlphaComposite.Clear);
			for (Rectangle r: rectanglesToClearNext) {
				clearChildPreviousArea(g, r);
			}
			
			rectanglesToClearNext.clear();
			g.setComposite(AlphaComposite.SrcOver);
		}
		
		if (currentOpacity > 0) 
		{
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			if (myImage!=null) {
				handleImageDrawing(scaleFactor, g);
			}
			
			for (OverlayImage img: childrenList) {
				handleChild(scaleFactor, g, img);
			}
			
			if (myText!=null) {
				handleText(scaleFactor, g);
			}

			if (clearRectW != 0) {
				clearRect(scaleFactor, g);
			}
		}
		
		BufferedImage image = bImage;
		if (htmlOverlay != null) {
		    // For HTML layers the drawn canvas is discarded and the latest screenshot is used as
		    // is, whatever the scale factor.
		    image = handleHtmlOverlay();
		}

		if (filters != null) {
			image = handleFilter(image);
		}

		renderedImageCache.put(scaleFactor, image);
		return image;
	}

	private BufferedImage handleHtmlOverlay() {
	    
	    if (lastWebScreenshot.get() == null) {
	        info("No web screenshot available");
	    }

	    // Before the first frame arrives, a fresh transparent image of the layer size stands in
	    // for the screenshot.
	    return lastWebScreenshot.get() == null ? new BufferedImage(width, height, DESIRED_BYTE_ORDER) : lastWebScreenshot.get();
	}

	private BufferedImage handleFilter(BufferedImage image) {
		for (BufferedImageOp filter:filters) {
			// Passing null makes each filter create a new destination image. The filters chain in
			// the order they were added.
			image = filter.filter(image, null);
		}
		return image;
	}

	private void clearRect(double scaleFactor, Graphics2D g) {
		// Negative x or y is measured from the right or bottom edge, and a w or h of 0 or less
		// means the full size minus that amount. For example, width 400, clearRectX -100 and
		// clearRectW -50 give x 300 and w 350. The caller skips this when clearRectW is 0.
		int x = clearRectX >= 0 ? clearRectX : getWidth(scaleFactor) + clearRectX;
		int y = clearRectY >= 0 ? clearRectY : getHeight(scaleFactor) + clearRectY;
		int w = clearRectW > 0 ? clearRectW :  getWidth(scaleFactor) + clearRectW;
		int h = clearRectH > 0 ? clearRectH : getHeight(scaleFactor) + clearRectH; 
        g.setComposite(AlphaComposite.Clear);
		g.fillRect(x, y, w, h);
	}

	private void handleText(double scaleFactor, Graphics2D g) {
		// Refreshes clock or countdown text at render time. Wrapped text sizes the box from the
		// real text height before drawing the text over it.
		Font newFont = deriveFont(scaleFactor);
		g.setFont(newFont);
		FontMetrics metrics = g.getFontMetrics();
		if (clock) {
			myText.setText(pattern.format(new Date()));
		}
		
		if (countDownEndTimeMillis - System.currentTimeMillis() > 0) {
			myText.setText(countDownString());
		}

		if (myText.isWrapText()) {
			List<String> pieces = myText.getTextLines();
			g.setComposite(AlphaComposite.Clear);
        	g.fillRect(0, 0, getWidth(scaleFactor), getHeight(scaleFactor)*pieces.size());
        	g.setComposite(AlphaComposite.SrcOver);
			g.setColor(withOpacity(myText.fontColor, currentOpacity));
			int xAdjust = 0;
			int yAdjust = 0;
			if (box!=null) {
				xAdjust = (int) (box.getMargin()+box.getOutlineWidth());
				yAdjust = (int) (box.getMargin()+box.getOutlineWidth());
			}
			// For example, maxAscent 20 and maxDescent 5 give a line height of 26, so the line at
			// index 2 has its baseline at top + ascent + 52.
			int lineHeight = 1 + metrics.getMaxDescent()+metrics.getMaxAscent();
			int lastBaseLine;
			if (myText.isHtml()) {
				// For HTML, a measure-only pass returns the label height, which sets the bubble
				// height.
				lastBaseLine = renderHtmlText(myText.getText(), g, newFont, true);
			}
			else {
				lastBaseLine = pieces.size()*lineHeight;
			}
			if (box!=null) {
				RoundRectangle2D bubble = new RoundRectangle2D.Double(
						box.getOutlineWidth(), 
						box.getOutlineWidth(), 
						Math.min(measuredDimensions.getWidth(), myText.wrapWidth) + box.getMargin()*2, 
						lastBaseLine + box.getMargin()*2, 
						box.getRadius(), 
						box.getRadius()); 
				handleBox(g, bubble);
			}
			if (myText.isHtml()) {
				renderHtmlText(myText.getText(), g, newFont, false);
			}
			else {
				int line = 0;
				for (String p: pieces) {
					g.drawString(p, (int) ((myText.xPos+xAdjust)*scaleFactor), (int)  ((myText.yPos+yAdjust)*scaleFactor)+metrics.getAscent()+lineHeight*line++);
				}	
			}
		}
		else {
			if (box!=null) {
				RoundRectangle2D bubble = new RoundRectangle2D.Double(
						box.getOutlineWidth(), 
						box.getOutlineWidth(), 
						measuredDimensions.getWidth() + box.getMargin()*2, 
						measuredDimensions.getHeight() + box.getMargin()*2, 
						box.getRadius(), 
						box.getRadius()); 
				handleBox(g, bubble);
			}
			
			g.setColor(withOpacity(myText.fontColor, currentOpacity));
			if (myText.isHtml()) {
				renderHtmlText(myText.getText(), g, newFont, false);
			}
			else {
				handleSimpleText(scaleFactor, g);
			}
		}
	}

	private void handleBox(Graphics2D g, RoundRectangle2D bubble) {
		// The fill is painted first and the outline is stroked over it, each with its own colour
		// and opacity.
		g.setColor(withOpacity(box.getFillColor(), box.getFillOpacity()));
		g.fill(bubble);
		g.setColor(withOpacity(box.getOutlineColor(), box.getOutlineOpacity()));
		g.setStroke(new BasicStroke(box.getOutlineWidth()));
		g.draw(bubble);
	}

	private Color withOpacity(Color fillColor, int fillOpacity) {
		// Converts a percentage to alpha, capped at 255. For example, 50 gives round(127.5) = 128.
		// A negative percentage gives an alpha below 0, which the Color constructor rejects.
		return new Color(
				fillColor.getRed(), 
				fillColor.getGreen(), 
				fillColor.getBlue(), 
				(int) Math.round(Math.min(255, fillOpacity * 2.55)));
	}

	private Font deriveFont(double scaleFactor) {
		// Scales the point size; for example, 24 at scale 0.5 gives 12.
		return myText.font.deriveFont((float) (myText.font.getSize() * scaleFactor));
	}

	private void handleSimpleText(double scaleFactor, Graphics2D g) {
		int x = (int) (myText.xPos*scaleFactor);
		int y = (int) (myText.yPos*scaleFactor);
		
		if (box!=null) {
			// The box inset is added unscaled, while the text offset is scaled.
			x += (box.getMargin()+box.getOutlineWidth());
			y += (box.getMargin()+box.getOutlineWidth());
		}
		// drawString takes a baseline, so adding the ascent puts the top of the text at y.
		g.drawString(myText.getText(), x, y + g.getFontMetrics().getAscent());
            
	}

	/**
	 * Lets a JLabel lay out and paint the HTML at its preferred size, and returns that height in
	 * pixels. With calculateOnly it measures without painting.
	 */
	private int renderHtmlText(String text, Graphics2D g, Font newFont, boolean calculateOnly) {
		JLabel label = new JLabel(text);
		label.setForeground(withOpacity(myText.fontColor, currentOpacity));
		label.setFont(newFont);
		if (!calculateOnly) {
			logger.info("OverlayImage.renderHtmlText: font size = " + newFont.getSize());
		}
		
		if (myText.isWrapText()) {
			label.setMaximumSize(new Dimension(myText.wrapWidth, 1000));	
		}
		
		label.setSize(label.getPreferredSize());
		if (!calculateOnly) {
		 	g.setStroke(new BasicStroke(newFont.getSize() / 10));
			
			if (box!=null) {
				// Shifts the origin into the box for painting, and the matching translate
				// afterwards restores it for later drawing.
				g.translate(box.getOutlineWidth() + box.getMargin(), box.getOutlineWidth() + box.getMargin());
			}
			
			try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
            }
			label.paint(g);
			
			if (box!=null) {
				g.translate(-box.getOutlineWidth() - box.getMargin(), -box.getOutlineWidth() - box.getMargin());
			}
		}
		return label.getHeight();
	}
	
	private void handleChild(
			double scaleFactor, 
			Graphics2D g,
			OverlayImage img)
	{
		// The child's opacity is applied as the composite alpha for the child's whole rendered
		// image.
		float opac = (float) (img.currentOpacity/100.0);
		AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opac);
		
		g.setComposite(composite);
		
		BufferedImage bufferedImage = img.getBufferedImage(scaleFactor);
		
		int childX = img.getXPos(scaleFactor);
		int childY = img.getYPos(scaleFactor);
		int childW = img.getWidth(scaleFactor);
		int childH = img.getHeight(scaleFactor);
		
		// Recorded so the next render of this parent clears this area before the child is drawn
		// again, possibly at a new position.
		rectanglesToClearNext.add(new Rectangle(childX, childY, childW, childH));
		
		g.drawImage(bufferedImage,
				childX, 
				childY, 
				childW, 
				childH, 
				null);
	}
	
	private void handleImageDrawing(
			double scaleFactor,
			Graphics2D g)
	{
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				(float) currentOpacity/100);
		
		g.setComposite(ac);
		// The image is stretched to the layer's scaled size at its scaled offset.
		g.drawImage(myImage.getImageBuf(),
				(int) (myImage.xOffset*scaleFactor), 
				(int) (myImage.yOffset*scaleFactor), 
				getWidth(scaleFactor), 
				getHeight(scaleFactor), 
				null);
	}

	private void clearTheOldImageOut(double scaleFactor, Graphics2D g) {
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, getWidth(scaleFactor), getHeight(scaleFactor));
		g.setComposite(AlphaComposite.SrcOver);
	}
	
	private void clearChildPreviousArea(Graphics2D g, Rectangle r) {
		g.setComposite(AlphaComposite.Clear);
		g.fillRect((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
	}

	public int getHeight(double scaled) 
	{
		// Truncates toward zero; for example, 101 at scale 0.5 gives 50.
		return (int) (height*scaled);
	}

	public int getWidth(double scaled) 
	{
		return (int) (width*scaled);
	}

	public int getXPos(double scaled) 
	{
		return (int) (xPos*scaled);
	}

	public int getYPos(double scaled) 
	{
		return (int) (yPos*scaled);
	}

	public int getPreviousXPos(double scaled) {
		return (int) (prevXPos*scaled);
	}
	
	public int getPreviousYPos(double scaled) {
		return (int) (prevYPos*scaled);
	}

	
	public boolean setText(String txt) 
	{
		boolean retVal = false;

		// Returns false and does nothing when the layer has no text.
		if (myText!=null) {
			myText.setText(txt);
			retVal = true;
		}
		
		return retVal;
	}
	

	
	/**
	 * This method can be used in looped-movement events
	 * with text images. Values will not change
	 * until final step of each loop
	 * so there won't be any parameter changes during motion
	 * in a loop
	 * @param nextText
	 * @param nextWidth
	 */
	
	public void setNextText(String nextText, int nextWidth) 
	{
		if (myText!=null) {
			myText.setNextLoopText(nextText);
		}
		// Stored even without text; step() applies it together with the queued text.
		this.nextWidth = nextWidth;
	}
	

	public void setPos(int x, int y) {
		this.xPos = x;
		this.yPos = y;
	}

	
	private BufferedImage getInternalBufferedImage(
			double scaled) 
	{
		// Sized from the current width and height the first time a scale is requested, then
		// reused.
		if (!finalBufferedImageMap.containsKey(scaled)) {
			finalBufferedImageMap.put(scaled, new BufferedImage(getWidth(scaled), getHeight(scaled), DESIRED_BYTE_ORDER));
		}
		return finalBufferedImageMap.get(scaled);
	}

	private byte[] getTempBuffer(
			double scaled) 
	{
		if (!tempBufferMap.containsKey(scaled)) {
			tempBufferMap.put(scaled, new byte[getWidth(scaled) * getHeight(scaled) * 4]);
		}
		return tempBufferMap.get(scaled);
	}

	private static void transferImage(BufferedImage image, byte[] imgBuffer) 
	{
		// Copies all pixel bytes, then TwistBytesTask processes the buffer on the shared pool,
		// which blocks until it completes. The buffer is viewed as big-endian ints, so each int
		// holds one pixel's bytes in memory order: A, B, G, R.
		byte[] array = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		System.arraycopy(array, 0, imgBuffer, 0, array.length );
		
		IntBuffer byteBuffer = ByteBuffer.wrap(imgBuffer).asIntBuffer();
		pool.invoke(new TwistBytesTask(0, byteBuffer.capacity(), byteBuffer, 50000l));
	}

	private static void transferImage(BufferedImage image, byte[] imgBuffer, int x0, int y0, int w, int h) 
	{
		byte[] array = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < h; i++) {
			// Copies one row at a time. For example, an image width of 300 with x0 50 and y0 10
			// starts row 0 at byte 4*300*10 + 200 = 12200. Each row of w*4 bytes goes to offset
			// i*4*w in the packed result.
			System.arraycopy(array, 4 * image.getWidth() * (y0 + i) + x0 * 4, imgBuffer, i * 4 * w, w * 4 );
 		}
		
		IntBuffer byteBuffer = ByteBuffer.wrap(imgBuffer).asIntBuffer();
		pool.invoke(new TwistBytesTask(0, byteBuffer.capacity(), byteBuffer, 50000l));
	}

	public void setClearRectX(int clearRectX) {
		this.clearRectX = clearRectX;
	}

	public int getClearRectX() {
		return clearRectX;
	}

	public int getClearRectY() {
		return clearRectY;
	}

	public void setClearRectY(int clearRectY) {
		this.clearRectY = clearRectY;
	}

	public int getClearRectW() {
		return clearRectW;
	}

	public void setClearRectW(int clearRectW) {
		this.clearRectW = clearRectW;
	}

	public int getClearRectH() {
		return clearRectH;
	}

	public void setClearRectH(int clearRectH) {
		this.clearRectH = clearRectH;
	}

	public void setBox(TextBox box) {
		this.box = box;
		// Grows the layer by the margin and outline on every side. For example, 200x50 with margin
		// 5 and outline 2 becomes 214x64. Each call adds this again.
		setDimensions((int) (width+box.getMargin()*2+box.getOutlineWidth()*2), (int) (height+box.getMargin()*2+box.getOutlineWidth()*2));
	}

	public void setMeasuredDimensions(Dimension measuredDimensions) {
		this.measuredDimensions = measuredDimensions;
	}

	public int getSourceHash() 
	{
		return sourceHash;
	}

	public void setSourceHash(int hashCode) 
	{
		this.sourceHash = hashCode;
	}

	public void addTerminateListener(TerminateListener l) {
		// Listeners are attached only to the x movement queue.
		xPosMovementEvents.addTerminateListener(l);
	}

	public void setX(int x) 
	{
		this.xPos = x;
	}
	
	public int getX() 
	{
		return xPos;
	}
	
	public void setY(int y) 
	{
		this.yPos = y;
	}
	
	public int getY() 
	{
		return yPos;
	}
	
	/**
	 * An inner class, so loading writes the outer animGif, frames and frameCount directly.
	 */
	public class ImageAttributes 
	{
		String filename; 
		int opacity; 
		BufferedImage imageBuf = null; 
		int xOffset; 
		int yOffset; 
		int width; 
		int height;
		String lastFilename;

		public ImageAttributes(String filename, int opacity, int x, int y) 
		{
			this.filename = filename;
			this.opacity = opacity;
			this.xOffset = x;
			this.yOffset = y;
			loadBufferedImage();
		}
		
		// called from getBuffereImage soon after OverlayImage created
		public BufferedImage getImageBuf() 
		{
			if (animGif) {
				return frames.get(currentFramePointer);
			}
			
			return imageBuf;
		}
		
		//that method is needed to check if animated image source has been changed or not.
		//after changing source it will load new source's buffered image only one time.
		//if there is no change in source, it will not re-read source's buffered image.
		private void loadBufferedImage(boolean checkFileName) {
			if (checkFileName) {
				// Compares references, not contents; after a load, lastFilename holds the same
				// String object as filename.
				if (filename != lastFilename) {
					loadBufferedImage();
				}
			}
			else {
				loadBufferedImage();
			}
		}
		
		// here is the other method
		// this method really loads new source's image
		private void loadBufferedImage()
		{
			//first it will load file:
			InputStream imageBytes = null;
			try 
			{
				// GIF is detected by extension for files and by the MIME text for data URIs. A
				// data URI needs "base64," after position 0 followed by a non-empty payload.
				boolean isGif = filename.toLowerCase().endsWith(".gif");
				if (filename.startsWith("data:")) {
					isGif = filename.contains("image/gif");

					int dataPosition = filename.indexOf("base64,");
					if (dataPosition <= 0 || filename.length() <= dataPosition + 7) {
						throw new IllegalArgumentException("Can't find substring base64, in image data");
					}

					String dataPart = filename.substring(dataPosition+7);
					imageBytes = new ByteArrayInputStream(Base64.getDecoder().decode(dataPart));
				}
				else {
					imageBytes = new FileInputStream(filename);
				}
				if (isGif) {
					
					ImageInputStream fis = new MemoryCacheImageInputStream(imageBytes);
					
					readGifImage(fis);
					lastFilename = filename;
				}
				else {
					imageBuf = ImageIO.read(imageBytes);
					width = imageBuf.getWidth();
					height = imageBuf.getHeight();

					lastFilename = filename;
				}
			} 
			catch (IOException e) {
				// Read errors surface as unchecked exceptions; the stream is closed quietly in all
				// cases.
				throw new RuntimeException("Error reading image", e);
			}
			finally {
				IOUtils.closeQuietly(imageBytes);
			}
		}
		
		private void readGifImage(ImageInputStream imageInputStream) throws IOException 
		{
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			
			reader.setInput(imageInputStream);

			// Passing true makes the reader scan the whole stream for the frame count. Every frame
			// is then decoded into memory at once.
			frameCount = reader.getNumImages(true);
			
			for (int currentImage = 0; currentImage < frameCount; currentImage++) {
				BufferedImage image = reader.read(currentImage);
				frames.add(image);
				if (currentImage == 0) {
					imageBuf = image;
				}
			}
			
			
			width = imageBuf.getWidth();
			height = imageBuf.getHeight();
			
			// A single-frame GIF behaves like a still image.
			if (frameCount > 1) {
				animGif = true;
			}
			
			reader.dispose();
		}
	}

	public void setFontColor(Color color) {
		// The render cache is not cleared here, so the change shows only after something else
		// invalidates the cache.
		myText.fontColor = color;
	}
	
	public void setFont(Font font) {
		myText.font = font;
	}

	public void removeOverlayImage(OverlayImage oImage) {
		// The removed child's last area is still in rectanglesToClearNext, so the next render
		// erases it.
		if (childrenList.remove(oImage)) {
			renderedImageCache.clear();
		}
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setLoopAnimation(boolean loopAnimation) {
		xPosMovementEvents.setLoopAnimation(loopAnimation);
		yPosMovementEvents.setLoopAnimation(loopAnimation);
	}

	public void addFilter(BufferedImageOp filter) {
		if (filters == null) {
			filters = new ArrayList<>();
		}
		filters.add(filter);
	}

	public boolean isAnimGif() {
		return animGif;
	}

	public int getFrameCount() {
		return frameCount;
	}

	@Override
	public String toString() {
		if (myImage != null) {
			return "OverlayImage[ " + myImage.width + "x" + myImage.height + "]";
		} else if (myText != null) {
			return "OverlayImage[" + myText.getText() + "]";
		} else {
			return "OverlayImage-" + hashCode();
		}
	}

	/**
	 * Releases resources associated with this overlay image - shuts down
	 * the web driver if this image has an associated browser instance
	 */
	public void closeResources() {
	    // The browser is quit only once the driver future completes successfully. A failed setup
	    // leaves nothing to quit.
	    if (driver != null) {
            driver.thenAccept(d -> {
                try {
                    info("Quitting browser");
                    d.quit();
                } catch (Exception e) {
                    logger.error("Error cleaning up overlay image: " + e.getMessage());
                }
            });
        }
        if (pngDecoders != null) {
            // shutdown lets running and queued decode tasks finish but accepts no new ones.
            pngDecoders.shutdown();
        }
	}

    private void info(String message) {
        if (logger != null && logger.isInfoEnabled()) {
            logger.info(message);
        }
    }

    private void error(String message, Throwable t) {
        if (logger != null && logger.isErrorEnabled()) {
            logger.error(message, t);
        }
    }
}
