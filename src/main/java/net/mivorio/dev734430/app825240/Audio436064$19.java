package net.mivorio.dev734430.app825240;

import android.widget.Toast;

final class Audio436064$19 implements Runnable {
    final Audio436064 this$0;

    Audio436064$19(Audio436064 audio436064) {
        this$0 = audio436064;
    }

    @Override
    public void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
