/*
 * Closes the progress dialog and tells the user in a long toast that track info could not be
 * fetched.
 */
package com.valdedor.bara;

import android.widget.Toast;

final class Audio281978_NoPendingItemRunnable implements Runnable
{
	final Audio281978 audio;

	Audio281978_NoPendingItemRunnable(final Audio281978 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio281978.DIALOG_GET_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
