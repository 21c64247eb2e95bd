package net.mivorio.dev734430.app825240;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the {@link #setContentView()} hook,
 * shows the toolbar with its title and the up arrow when a parent screen is reachable, hands the
 * toolbar colour to {@link #onToolbarSwatchReady(int, int)} and calls {@link #onDelayedAdLoad()}
 * once the screen has settled.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Delay before {@link #onDelayedAdLoad()}, so the ad does not compete with the first layout. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler adHandler = new Handler();
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen's parent screen can be opened from it. */
    public static class ParentHelper {

        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof MivorioActivity))
                return null;
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null)
                return null;
            for (String name : names) {
                if (name == null || name.equals(activity.getClass().getName()))
                    continue;
                ComponentName component = new ComponentName(activity, name);
                try {
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app: try the next name.
                }
            }
            return null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screens that the up arrow may lead to, nearest first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /**
     * Called once the toolbar palette is known, with the toolbar colour and the colour for the
     * toolbar's content (-1: take it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
    }

    /** Called shortly after the screen resumes, to load its ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        adHandler.removeCallbacks(adLoader);
        super.onPause();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Finishes creating the options menu that a screen has inflated. */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hideItems) {
        if (hideItems) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ParentHelper.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
