/*
 * Timer task that calls owner.onSizeChanged with its id on each run. It skips a null owner and
 * swallows any Throwable, so an exception cannot stop the Timer.
 */
package bridano;

import java.util.TimerTask;

final class TickTask extends TimerTask
{
	private SizeListener owner;
	private int timerId;

	public TickTask (SizeListener owner, int timerId)
	{
		this.owner = owner;
		this.timerId = timerId;
	}

	public final void run ()
	{
		try
		{
			if (owner != null)
			{
				owner.onSizeChanged (timerId);
			}
		}
		catch (Throwable ex)
		{
		}
	}
}
