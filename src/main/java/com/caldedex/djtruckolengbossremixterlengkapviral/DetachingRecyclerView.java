package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Drops its adapter whenever it leaves a window, so a reattached instance shows nothing until an
 * adapter is set again.
 */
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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swap in a null adapter to detach all child views when the RecyclerView is detached from a window.
        swapAdapter(null, true);
    }
}
