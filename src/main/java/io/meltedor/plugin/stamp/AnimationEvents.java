package io.meltedor.plugin.stamp;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of animation operations (pauses and value changes), one step per video frame
 */
public class AnimationEvents 
{
	private List<AnimationOperation> operations = new ArrayList<>();
	private List<TerminateListener> terminateListeners = new ArrayList<>();
	private boolean loopAnimation;
	private int current;
	private int stepValue;

	public class AnimationOperation 
	{
		private final boolean pause;
		private final int start;
		private final int steps;
		private int end;
		private int baseValue;
		private int baseStep;
		private int currentStep;

		AnimationOperation(boolean pause, int start, int end, double steps) 
		{
			this.pause = pause;
			this.start = start;
			this.end = end;
			this.steps = (int) Math.max(1, Math.round(steps));
			this.baseValue = start;
		}

		/**
		 * Makes end the end value of this operation, the remaining steps moving to it
		 */
		public void adjustEnd(int end) 
		{
			this.end = end;
			baseValue = stepValue;
			baseStep = currentStep;
		}

		private boolean isFinished() 
		{
			return currentStep >= steps;
		}

		private void restart() 
		{
			currentStep = 0;
			baseStep = 0;
			baseValue = start;
		}

		private int value() 
		{
			return (int) Math.round(baseValue + (end - baseValue) * (double) (currentStep - baseStep) / (steps - baseStep));
		}
	}

	public void addAnimationStep(double steps) 
	{
		operations.add(new AnimationOperation(true, 0, 0, steps));
	}

	public void addAnimationStep(int start, int end, double steps) 
	{
		operations.add(new AnimationOperation(false, start, end, steps));
	}

	/**
	 * Takes one step of the current operation
	 * @return true if the step gave a new value, false in a pause or when nothing is left
	 */
	public boolean step() 
	{
		if (operations.isEmpty()) {
			return false;
		}
		AnimationOperation op = operations.get(current);
		if (op.isFinished()) {
			if (current + 1 < operations.size()) {
				current++;
			}
			else if (loopAnimation) {
				current = 0;
			}
			else {
				return false;
			}
			op = operations.get(current);
			op.restart();
		}
		op.currentStep++;
		if (!op.pause) {
			stepValue = op.value();
		}
		if (!loopAnimation && op.isFinished() && current == operations.size() - 1) {
			terminateListeners.forEach(TerminateListener::animationTerminated);
		}
		return !op.pause;
	}

	public int getStepValue() 
	{
		return stepValue;
	}

	public void setLoopAnimation(boolean loopAnimation) 
	{
		this.loopAnimation = loopAnimation;
	}

	public void addTerminateListener(TerminateListener l) 
	{
		terminateListeners.add(l);
	}

	public int getCurrentAnimationOperationCurrentStep() 
	{
		return operations.isEmpty() ? 0 : operations.get(current).currentStep;
	}

	public AnimationOperation getCurAnimationOperation() 
	{
		return operations.isEmpty() ? null : operations.get(current);
	}
}
