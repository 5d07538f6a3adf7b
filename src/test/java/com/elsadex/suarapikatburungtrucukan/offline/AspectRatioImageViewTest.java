/*
 * Checks under Robolectric that AspectRatioImageView, given a reference view and half ratios in
 * its attributes, sizes itself to its drawable's shape within those limits. It also checks that
 * the Glide singleton uses the ARGB_8888 decode format.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView measured in a layout, and Glide built with GlideConfiguration. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void measuresToItsDrawableRatioWithinHalfTheReference() {
        // No app layout uses the view: the layout is built here, the view from its XML attributes.
        final FrameLayout reference = new FrameLayout(context);
        // The aspectRatioReference attribute below names this id.
        reference.setId(R.id.music_controls);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        final FrameLayout frame = new FrameLayout(context);
        reference.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final AspectRatioImageView image = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.imageFit, "horizontal|vertical")
                .addAttribute(R.attr.aspectRatioReference, "@id/music_controls")
                .addAttribute(R.attr.parentWidthRatio, "0.5")
                .addAttribute(R.attr.parentHeightRatio, "0.5")
                .build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        image.setImageDrawable(drawable);
        image.setPadding(5, 5, 5, 5);
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measuring the reference at exactly 400 by 300 gives the numbers the half ratios start
        // from.
        reference.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Limits 200 - 10 by 150 - 10: the 2:1 drawable scales by min(1.9, 2.8) to 190 by 95, plus padding.
        assertEquals(200, image.getMeasuredWidth());
        // Fitting both axes takes the smaller scale, so width limits here: 100 × 1.9 = 190 and 50
        // × 1.9 = 95, and the 10 of padding gives 105.
        assertEquals(105, image.getMeasuredHeight());
    }

    @Test
    public void glideBuildsWithTheAppsConfiguration() throws Exception {
        // getDecodeFormat is not public, so it is read by reflection; if Glide renames it, this
        // throws NoSuchMethodException.
        final Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton on its first call, so the value read is the format that
        // setup chose.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }
}
