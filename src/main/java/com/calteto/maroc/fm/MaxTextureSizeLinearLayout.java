/*
 * LinearLayout that, on its first draw, copies the canvas's maximum bitmap width and height into
 * the static TextureLimits fields when the canvas is hardware accelerated, then switches its own
 * drawing back off.
 */
package com.calteto.maroc.fm;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Layouts skip onDraw by default; this turns it on so the canvas limits can be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
    }

    /**
     * Keeps track of the texture size limit
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Record the max texture width and height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Called after the first draw even on a software canvas, so a view first drawn without
        // acceleration never records the limits.
        setWillNotDraw(true);
    }
}
