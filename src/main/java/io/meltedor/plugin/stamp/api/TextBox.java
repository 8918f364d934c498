/*
 * Immutable settings for the bubble behind a text overlay: margin, outline width, radius, fill and
 * outline colours, and an opacity for each of the two colours.
 */
package io.meltedor.plugin.stamp.api;

import java.awt.Color;

/**
 * The bubble drawn around a text overlay
 */
public class TextBox 
{
	/**
	 * Margin and outline add to both sides of the text. In the box test, margin 5 and outline 2
	 * widen a 60-pixel text to 60 + 2 × 5 + 2 × 2 = 74.
	 */
	private final float margin;
	private final float outlineWidth;
	private final float radius;
	private final Color fillColor;
	private final Color outlineColor;
	private final int fillOpacity;
	private final int outlineOpacity;

	public TextBox(float margin, float outlineWidth, float radius, Color fillColor, Color outlineColor, int fillOpacity, int outlineOpacity) 
	{
		this.margin = margin;
		this.outlineWidth = outlineWidth;
		this.radius = radius;
		this.fillColor = fillColor;
		this.outlineColor = outlineColor;
		this.fillOpacity = fillOpacity;
		this.outlineOpacity = outlineOpacity;
	}

	public float getMargin() 
	{
		return margin;
	}

	public float getOutlineWidth() 
	{
		return outlineWidth;
	}

	public float getRadius() 
	{
		return radius;
	}

	public Color getFillColor() 
	{
		return fillColor;
	}

	public Color getOutlineColor() 
	{
		return outlineColor;
	}

	public int getFillOpacity() 
	{
		return fillOpacity;
	}

	public int getOutlineOpacity() 
	{
		return outlineOpacity;
	}
}
