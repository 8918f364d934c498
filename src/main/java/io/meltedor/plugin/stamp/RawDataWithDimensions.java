package io.meltedor.plugin.stamp;

/**
 * Pixel bytes in the host's order, with the width and height they cover
 */
public class RawDataWithDimensions 
{
	private final byte[] data;
	private final int width;
	private final int height;

	public RawDataWithDimensions(byte[] data, int width, int height) 
	{
		this.data = data;
		this.width = width;
		this.height = height;
	}

	public byte[] getData() 
	{
		return data;
	}

	public int getWidth() 
	{
		return width;
	}

	public int getHeight() 
	{
		return height;
	}
}
