/*
 * Forwards only the end-of-media event from the player to the target, which stops playback; every
 * other event is ignored.
 */
package bridano;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class PlaybackListener implements PlayerListener
{
	private Playback target;

	public PlaybackListener (Playback target)
	{
		this.target = target;
	}

	public final void playerUpdate (Player player, String event, Object data)
	{
		if ( event == PlayerListener.END_OF_MEDIA )
		{
			target.stopPlayback();
		}
	}
}
