package com.calteto.maroc.fm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * When a RecyclerView is detached from the window, this replaces the existing Adapter with none,
 * which releases all ViewHolders used by the RecyclerView.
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unlike a swap, setting no adapter also clears the recycled view pool, so every
        // ViewHolder is dropped on each detach.
        setAdapter(null);
    }
}
