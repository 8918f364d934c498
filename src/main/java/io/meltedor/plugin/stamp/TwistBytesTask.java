package io.meltedor.plugin.stamp;

import java.nio.IntBuffer;
import java.util.concurrent.RecursiveAction;

/**
 * Turns each pixel of a TYPE_4BYTE_ABGR raster (bytes A, B, G, R) into the
 * host's byte order B, G, R, A, splitting the range while it exceeds the threshold
 */
public class TwistBytesTask extends RecursiveAction 
{
	private static final long serialVersionUID = 1L;

	private final int start;
	private final int end;
	private final IntBuffer buffer;
	private final long threshold;

	public TwistBytesTask(int start, int end, IntBuffer buffer, long threshold) 
	{
		this.start = start;
		this.end = end;
		this.buffer = buffer;
		this.threshold = threshold;
	}

	@Override
	protected void compute() 
	{
		if (end - start > threshold) {
			int middle = (start + end) >>> 1;
			invokeAll(new TwistBytesTask(start, middle, buffer, threshold), new TwistBytesTask(middle, end, buffer, threshold));
			return;
		}
		for (int i = start; i < end; i++) {
			buffer.put(i, Integer.rotateLeft(buffer.get(i), 8));
		}
	}
}
