/*
 * Static state is shared with the receiver. After awaitingPausedItem is set, the next Paused state
 * broadcast has its item stored in currentItem and clears the flag.
 */
package com.welneto.bhagavatam.hindi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

// Remembers the current audio item when playback is paused while awaitingPausedItem is set.
public abstract class InterstitialHelperBase
{
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			if ( intent == null )
				return;

			final String action = intent.getAction();
			if ( !"com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals( action ) )
				return;

			final String state = intent.getStringExtra( "com.welneto.bhagavatam.hindi.extra.STATE" );
			// valueOf throws if the state extra is missing or names no PlaybackState constant.
			switch ( AudioService.PlaybackState.valueOf( state ) )
			{
				case Preparing:
				case Stopped:
				case Playing:
					break;
				case Paused:
					// Only the first pause after the flag is set is captured; later pauses break
					// and leave currentItem as it was.
					if ( awaitingPausedItem )
					{
						currentItem = intent.getParcelableExtra( "com.welneto.bhagavatam.hindi.extra.CURRENT_ITEM" );
						awaitingPausedItem = false;
					}
					else
						break;
				// A captured pause falls through to here; either path ends the method.
				default:
					return;
			}
		}
	}

	static AudioItem currentItem;
	static boolean awaitingPausedItem;
	static AudioServiceReceiver receiver;
	static LocalBroadcastManager broadcastManager;
}
