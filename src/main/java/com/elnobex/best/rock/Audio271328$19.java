package com.elnobex.best.rock;

import android.widget.Toast;

/**
 * Failure path: dialog 3 is dismissed and a long toast is shown instead of the info dialog.
 */
final class Audio271328$19 implements Runnable {
    final Audio271328 this$0;

    Audio271328$19(Audio271328 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        
        Toast.makeText(this$0,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
