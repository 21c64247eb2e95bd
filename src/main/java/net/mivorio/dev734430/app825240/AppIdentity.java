package net.mivorio.dev734430.app825240;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's name and icon colour as the screens show and share them.
 */
public final class AppIdentity {

    private AppIdentity() {
    }

    /** The app's label with its version, e.g. "Mivorio Audio 1.0", for share texts. */
    public static String getCompleteLabel(Context context, int iconColor) {
        String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null)
                return label + " " + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // No version known: the label alone.
        }
        return label;
    }

    /** The colour of the app's icon, which is the theme's primary colour. */
    public static int getIconColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }
}
