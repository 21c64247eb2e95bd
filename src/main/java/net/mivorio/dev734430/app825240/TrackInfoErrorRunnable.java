package net.mivorio.dev734430.app825240;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be found. Made by Audio436050 and
 * Audio436109 alike, so it holds their common type.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Activity activity;

    TrackInfoErrorRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
