package com.valdedor.bara;

import android.widget.Toast;

final class Audio288385$19
	implements Runnable
{	final Audio288385 this$0;
	
	Audio288385$19(Audio288385 audio)
	{	this$0 = audio;
	}
	
	/**
	 * Closes dialog 3 and reports the failure in a toast instead of opening the info dialog.
	 */
	@Override
	public final void run()
	{	this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
