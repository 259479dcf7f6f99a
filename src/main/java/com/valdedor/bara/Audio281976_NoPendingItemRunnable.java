/*
 * Closes the progress dialog and tells the user in a long toast that track info could not be
 * fetched; nothing else changes.
 */
package com.valdedor.bara;

import android.widget.Toast;

final class Audio281976_NoPendingItemRunnable implements Runnable
{
	final Audio281976 audio;

	Audio281976_NoPendingItemRunnable(final Audio281976 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio281976.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
