/*
 * Robolectric tests for the app's custom views and its Glide setup. They check that
 * AspectRatioImageView sizes itself from its drawable's ratio and how it falls back when its named
 * ancestor is missing. They also check that DetachingRecyclerView drops its adapter and holders
 * when removed from the window, and that the manifest yields the one Glide module, which asks for
 * ARGB_8888. The last test checks that MaxTextureSizeLinearLayout turns drawing off after one
 * draw. The measure helpers give every view a 400x200 drawable, a 2:1 ratio, so the expected sizes
 * follow from that ratio.
 */
package com.calteto.maroc.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Uses an EXACTLY height, so the height spec is a firm bound unless a caller passes another
     * mode.
     */
    private static AspectRatioImageView measure(String flags, int width, int height) {
        return measure(flags, width, height, MeasureSpec.EXACTLY);
    }

    /**
     * The flags string goes to the aspectRatios attribute. The width spec is always EXACTLY; only
     * the height mode varies.
     */
    private static AspectRatioImageView measure(String flags, int width, int height, int heightMode) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatios, flags).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        // Width drives the size: 300 wide at 2:1 gives 300 * 200 / 400 = 150 high, ignoring the
        // 1000 offered.
        AspectRatioImageView widthDriven = measure("width", 300, 1000);
        assertEquals(300, widthDriven.getMeasuredWidth());
        assertEquals(150, widthDriven.getMeasuredHeight());

        // Height drives the size: 100 high at 2:1 gives 100 * 400 / 200 = 200 wide, ignoring the
        // 1000 offered.
        AspectRatioImageView heightDriven = measure("height", 1000, 100);
        assertEquals(200, heightDriven.getMeasuredWidth());
        assertEquals(100, heightDriven.getMeasuredHeight());

        // Fitting the width gives 300x150, while fitting the height of 300 would need 600 wide.
        // The expected 300x150 is the fit that stays within both bounds.
        AspectRatioImageView both = measure("width|height", 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // In a scroll view the height is UNSPECIFIED: the width alone sets the scale.
        AspectRatioImageView scrolled = measure("width|height", 300, 0, MeasureSpec.UNSPECIFIED);
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithoutItsNamedAncestorMeasuresByItself() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The parentId names @id/seekbar, which is not in this hierarchy because the view itself
        // is the whole content. The expected 300 shows the widthRatio of 0.5 is not applied when
        // that ancestor is absent.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatios, "width").addAttribute(R.attr.parentId, "@id/seekbar")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(new ShapeDrawable());
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 3; }
        };
        recycler.setAdapter(adapter);
        root.addView(recycler);
        // Measure and layout make the RecyclerView create and bind holders for the three items.
        // Without them, the empty-pool check below would hold trivially.
        recycler.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 100, 100);
        assertSame(adapter, recycler.getAdapter());
        // The activity went through setup, so root is attached to a window. Removing the recycler
        // therefore detaches it, and that is what clears the adapter.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
        // The holders are not kept in the recycled view pool either.
        assertEquals(0, recycler.getRecycledViewPool().getRecycledViewCount(0));
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndItAsksForArgb8888() throws Exception {
        // The parser builds modules from the GlideModule meta-data entries in the merged manifest;
        // exactly one must be found.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // The decodeFormat field is private, so it is read through reflection; getDeclaredField
        // throws NoSuchFieldException if the builder has no field of that name.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }

    @Test
    public void maxTextureSizeLinearLayoutStopsDrawingAfterItsFirstDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        // A fresh layout still draws, so the flip to true after the one draw below is the
        // behaviour under test.
        assertFalse(layout.willNotDraw());
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
    }
}
