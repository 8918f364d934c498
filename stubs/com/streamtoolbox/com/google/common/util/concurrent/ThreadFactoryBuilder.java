/*
 * Stand-in for Guava's ThreadFactoryBuilder under the relocated package that OverlayImage
 * imports, which no registry serves. It holds only the members OverlayImage calls and
 * hands them on to Guava's own class.
 */
package com.streamtoolbox.com.google.common.util.concurrent;

import java.util.concurrent.ThreadFactory;

public class ThreadFactoryBuilder 
{
	private final com.google.common.util.concurrent.ThreadFactoryBuilder builder = new com.google.common.util.concurrent.ThreadFactoryBuilder();

	public ThreadFactoryBuilder setNameFormat(String nameFormat) 
	{
		builder.setNameFormat(nameFormat);
		return this;
	}

	public ThreadFactory build() 
	{
		return builder.build();
	}
}
