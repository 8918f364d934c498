package io.meltedor.plugin.stamp.api;

/**
 * A web page shown as an overlay. Browser sizes of 0 take the overlay's; crop values
 * of 0 mean none, below 1 a fraction of the overlay's width or height, else pixels
 */
public class HtmlOverlay 
{
	private final String url;
	private final int browserWidth;
	private final int browserHeight;
	private final double cropX;
	private final double cropY;
	private final double cropWidth;
	private final double cropHeight;

	public HtmlOverlay(String url, int browserWidth, int browserHeight, double cropX, double cropY, double cropWidth, double cropHeight) 
	{
		this.url = url;
		this.browserWidth = browserWidth;
		this.browserHeight = browserHeight;
		this.cropX = cropX;
		this.cropY = cropY;
		this.cropWidth = cropWidth;
		this.cropHeight = cropHeight;
	}

	public String getUrl() 
	{
		return url;
	}

	public int getBrowserWidth() 
	{
		return browserWidth;
	}

	public int getBrowserHeight() 
	{
		return browserHeight;
	}

	public double getCropX() 
	{
		return cropX;
	}

	public double getCropY() 
	{
		return cropY;
	}

	public double getCropWidth() 
	{
		return cropWidth;
	}

	public double getCropHeight() 
	{
		return cropHeight;
	}
}
