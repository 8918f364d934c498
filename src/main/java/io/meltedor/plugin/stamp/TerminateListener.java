package io.meltedor.plugin.stamp;

/**
 * Told when an animation sequence that does not loop has taken its last step
 */
public interface TerminateListener 
{
	void animationTerminated();
}
