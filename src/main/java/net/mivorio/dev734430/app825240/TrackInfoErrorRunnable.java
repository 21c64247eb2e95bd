package net.mivorio.dev734430.app825240;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be found.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio436050 activity;

    TrackInfoErrorRunnable(Audio436050 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
