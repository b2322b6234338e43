package bridano;

import java.util.TimerTask;

final class TickTask extends TimerTask
{
	private SizeListener owner;
	private int value;

	public TickTask (SizeListener owner, int value)
	{
		this.owner = owner;
		this.value = value;
	}

	/**
	 * Errors from the listener are swallowed, so a failing callback does not cancel the Timer
	 * thread.
	 */
	public final void run ()
	{
		try
		{
			if (owner != null)
			{
				owner.onSizeChanged (value);
			}
		}
		catch (Throwable ex)
		{
		}
	}
}
