/*
 * A RecyclerView that, once removed from its window, drops its adapter so the item views it
 * created are handed back for recycling instead of staying bound to that adapter.
 */
package net.mivorio.dev734430.app825240;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Remove the adapter, recycling the views it has created
        swapAdapter(null, true);
    }

}
