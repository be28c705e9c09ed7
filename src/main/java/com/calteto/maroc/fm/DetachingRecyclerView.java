package com.calteto.maroc.fm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * When a RecyclerView is detached from the window, this swaps the existing Adapter for none,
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
        // Passing true removes and recycles the current views, and with a null adapter nothing
        // rebinds them, so every ViewHolder is dropped on each detach.
        swapAdapter(null, true);
    }
}
