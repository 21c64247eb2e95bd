package net.mivorio.dev734430.app825240;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, and keeps the screens'
 * ad container hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the container; the stand-in hides the container instead. */
    public static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Would resume the ad views after the screen restarts; there are none. */
    public static void resume() {
    }
}
