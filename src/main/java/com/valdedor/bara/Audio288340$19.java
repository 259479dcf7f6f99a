package com.valdedor.bara;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class Audio288340$19 implements Runnable {
    Audio288340$19(Audio288340 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio288340 this$0;
}
