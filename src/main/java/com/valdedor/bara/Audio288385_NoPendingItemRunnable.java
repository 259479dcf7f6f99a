/*
 * Runnable holding only the Audio288385 activity, which is both the owner of dialog 3 and the
 * Context of the toast.
 */
package com.valdedor.bara;

import android.widget.Toast;

final class Audio288385_NoPendingItemRunnable
	implements Runnable
{	final Audio288385 audio;
	
	Audio288385_NoPendingItemRunnable(Audio288385 audio)
	{	this.audio = audio;
	}
	
	/**
	 * Closes dialog 3 and reports the failure in a toast instead of opening the info dialog.
	 */
	@Override
	public final void run()
	{	audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
