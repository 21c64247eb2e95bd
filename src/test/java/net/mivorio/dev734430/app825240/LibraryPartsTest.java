/*
 * Two Robolectric checks of parts the app takes from libraries. One checks that
 * DetachingRecyclerView drops its adapter when it leaves a window. The other checks that the Glide
 * instance uses the decode format from the app's manifest module.
 */
package net.mivorio.dev734430.app825240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenLeavingTheWindow() {
        // A set-up Activity with content provides the window that the list is attached to and then
        // removed from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding the list attaches it to the window; its adapter is still set.
        content.addView(list);
        assertNotNull(list.getAdapter());

        // Removing the list from the window is expected to clear its adapter.
        content.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is read by reflection; the app's module is expected
        // to choose ARGB_8888.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
