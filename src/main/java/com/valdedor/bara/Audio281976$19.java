package com.valdedor.bara;

import android.widget.Toast;

final class Audio281976$19 implements Runnable
{
	final Audio281976 audio;

	Audio281976$19(final Audio281976 soundService)
	{
		audio = soundService;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the failure toast appears.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

		return;
	}
}
