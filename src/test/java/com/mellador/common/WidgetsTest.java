/*
 * Draws the SDK's layout widgets into bitmaps and checks pixels, paddings and callbacks. draw
 * measures a view at an exact size, lays it out at the origin and paints it into an ARGB bitmap,
 * so alpha shows what was cleared or dimmed; tap sends a down and an up at one point and time as a
 * quick tap. Other tests check ViewUtils' hit-rect arithmetic and shadow drawable, that its parent
 * walk ends, and ColorClickableSpan's draw state.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mellador.common.utils.ColorClickableSpan;
import com.mellador.common.utils.RoundAngleImageView;
import com.mellador.common.utils.ViewUtils;
import com.mellador.common.widget.Highlight;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The widgets the SDK offers for layouts. */
public class WidgetsTest extends PhoneTestBase {

    private static Bitmap draw(View view, int width, int height) {
        // EXACTLY specs force the requested size whatever the view would ask for, so the pixel
        // coordinates below match the arguments.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void roundAngleImageViewClearsOnlyItsTopCorners() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RoundAngleImageView image = new RoundAngleImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.roundWidth, "20px").addAttribute(R.attr.roundHeight, "20px").build());
        image.setBackgroundColor(Color.RED);
        Bitmap bitmap = draw(image, 100, 60);
        // With a 20px round width and height, (1,1) and (98,1) lie inside the top-left and
        // top-right arcs and are transparent, (21,1) is just past the arc, and (1,58) in a bottom
        // corner stays red, so only the top corners are cut.
        assertEquals(0, Color.alpha(bitmap.getPixel(1, 1)));
        assertEquals(0, Color.alpha(bitmap.getPixel(98, 1)));
        assertEquals(Color.RED, bitmap.getPixel(50, 30));
        assertEquals(Color.RED, bitmap.getPixel(1, 58));
        assertEquals(Color.RED, bitmap.getPixel(21, 1));
    }

    @Test
    public void highlightDimsAllButItsRectAndReportsAQuickTap() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<Highlight> taps = new ArrayList<>();
        Highlight highlight = new Highlight(activity, new RectF(10, 10, 50, 30), taps::add);
        Bitmap bitmap = draw(highlight, 100, 100);
        // (30,20) is inside the rect spanning 10..50 by 10..30 and stays fully clear; (80,80) is
        // outside it and covered by a mostly opaque dim.
        assertEquals(0, Color.alpha(bitmap.getPixel(30, 20)));
        assertTrue(Color.alpha(bitmap.getPixel(80, 80)) > 0x80);
        long t = android.os.SystemClock.uptimeMillis();
        // The down and up at (5,5) fall outside the rect, and the listener still receives exactly
        // one tap.
        highlight.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        highlight.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(1, taps.size());
    }

    private static void tap(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void highlightFromALayoutDimsAndTakesTapsAndKeepsItsMaskAcrossAReattach() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Built from an empty attribute set the highlight still dims, and a tap on it must not
        // throw even though no listener was given.
        Highlight fromLayout = new Highlight(activity, Robolectric.buildAttributeSet().build());
        assertTrue(Color.alpha(draw(fromLayout, 100, 100).getPixel(80, 80)) > 0x80);
        tap(fromLayout);

        Highlight highlight = new Highlight(activity, new RectF(10, 10, 50, 30), view -> { });
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(highlight, new FrameLayout.LayoutParams(100, 100));
        draw(highlight, 100, 100);
        // Removing and adding the view again detaches and reattaches it; the dim at (80,80)
        // afterwards shows the mask survived.
        content.removeView(highlight);
        content.addView(highlight, new FrameLayout.LayoutParams(100, 100));
        assertTrue(Color.alpha(draw(highlight, 100, 100).getPixel(80, 80)) > 0x80);
    }

    @Test
    public void viewUtilsFindsAChildsRectAndMakesShadowBackgrounds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        FrameLayout middle = new FrameLayout(activity);
        TextView child = new TextView(activity);
        middle.addView(child, new FrameLayout.LayoutParams(30, 20));
        root.addView(middle, new FrameLayout.LayoutParams(80, 80));
        middle.setPadding(5, 7, 0, 0);
        draw(root, 200, 200);
        // Middle is moved 10px after layout, so the child rect is its place in middle (padding
        // 5,7) plus middle's offset in root: left 10+5=15, top 0+7=7, right 15+30=45, bottom
        // 7+20=27.
        middle.offsetLeftAndRight(10);
        assertEquals(new Rect(15, 7, 45, 27), ViewUtils.getRelativeHitRect(root, child));

        Drawable shadow = ViewUtils.createShadowDrawable(child, android.R.color.white, android.R.dimen.app_icon_size,
                android.R.color.black, android.R.dimen.app_icon_size, Gravity.TOP);
        int size = (int) activity.getResources().getDimension(android.R.dimen.app_icon_size);
        Rect padding = new Rect();
        ((LayerDrawable) shadow).getDrawable(0).getPadding(padding);
        // For Gravity.TOP the first layer's padding is 2 * size on top and zero elsewhere (both
        // dimension arguments resolve to the same size), and building the shadow puts the child on
        // a software layer.
        assertEquals(new Rect(0, 2 * size, 0, 0), padding);
        assertEquals(View.LAYER_TYPE_SOFTWARE, child.getLayerType());
    }

    @Test
    public void viewUtilsStopsAtTheWindowsTopWhenTheRootIsNoAncestor() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextView themed = new TextView(new ContextThemeWrapper(activity, android.R.style.Theme));
        activity.setContentView(themed);
        // The root is not an ancestor of the view, so the walk must stop at the window's top; it
        // runs on a daemon thread joined for at most five seconds, so an endless walk fails the
        // test instead of hanging it.
        Thread walk = new Thread(() -> ViewUtils.getRelativeHitRect(new FrameLayout(activity), themed));
        walk.setDaemon(true);
        walk.start();
        walk.join(5000);
        assertFalse(walk.isAlive());
    }

    @Test
    public void colorClickableSpanPaintsItsPressedBackground() {
        ColorClickableSpan span = new ColorClickableSpan(Color.YELLOW, Color.BLUE, true) {
            @Override
            public void onClick(View widget) {
            }
        };
        TextPaint paint = new TextPaint();
        // While pressed the span paints the yellow background, blue text and an underline; once
        // released, bgColor returns to 0.
        span.setPressed(true);
        span.updateDrawState(paint);
        assertEquals(Color.YELLOW, paint.bgColor);
        assertEquals(Color.BLUE, paint.getColor());
        assertTrue(paint.isUnderlineText());
        span.setPressed(false);
        span.updateDrawState(paint);
        assertEquals(0, paint.bgColor);
    }
}
