/*
 * Launches Audio144441 to check that its layout uses DetachingRecyclerView and
 * MaxTextureSizeLinearLayout and how each behaves. Measures one AspectRatioImageView with a known
 * drawable. Parses the manifest's Glide modules to find GlideConfiguration.
 */
package com.welneto.bhagavatam.hindi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The custom views at work where the layouts use them, and one example of
 * AspectRatioImageView's measuring; GlideConfiguration is the app's Glide module.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest
{
    @ClassRule
    public static final MediaServerRule MEDIA_SERVER = new MediaServerRule();

    @Test
    public void theTrackListDropsItsAdapterWhenDetachedAndTheControlsStopDrawingAfterADraw()
    {
        AppHost host = new AppHost();
        ActivityController<Audio144441> controller = host.launch(Audio144441.class);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertTrue(host.runUntil(() -> list.getAdapter() != null, 10000));
        View controls = controller.get().findViewById(R.id.music_controls);
        assertTrue(controls instanceof MaxTextureSizeLinearLayout);
        // It measures the canvas on its first draw only
        controls.setWillNotDraw(false);
        controls.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(controls.willNotDraw());

        controller.pause().stop().destroy();
        // Destroying the screen detaches the list, which must then hold no adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void aspectRatioImageViewGivenAWidthTakesItsHeightFromTheDrawable()
    {
        // With adjust set to "width", an exact width of 600 and a 400 by 300 bitmap give a height
        // of 600 × 300 / 400 = 450.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build());
        view.setImageDrawable(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(450, view.getMeasuredHeight());
    }

    @Test
    public void glideConfigurationIsTheAppsGlideModule()
    {
        boolean found = false;
        // ManifestParser builds the modules declared in the manifest's meta-data; any one of them
        // being a GlideConfiguration passes.
        for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse()) {
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
    }
}
