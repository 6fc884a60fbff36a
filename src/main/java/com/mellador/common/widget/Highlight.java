/*
 * A full-size overlay that dims everything except a rounded rectangle and writes a fixed line of
 * text below that rectangle. Each layout change rebuilds the mask in redrawMask: it fills a bitmap
 * with the mask colour, draws the text, then erases the hole by compositing a second bitmap in
 * DST_OUT mode. onDraw only copies that bitmap. Detaching recycles both bitmaps, and the next
 * layout rebuilds them. The overlay consumes every touch and reports short taps to the listener.
 */
package com.mellador.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Highlight extends FrameLayout {

    private OnHighlightClickListener listener;
    private Paint paint;
    /**
     * Black with alpha 0x99.
     */
    private int maskColor = 0x99000000;
    private RectF highlightRect;
    private Bitmap holeBitmap;
    private Bitmap maskBitmap;
    /**
     * Time of the last ACTION_DOWN, compared against on ACTION_UP.
     */
    private long pressTime;
    /**
     * DST_OUT removes the destination wherever the source is opaque.
     */
    private static final PorterDuffXfermode CLEAR_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    /**
     * Longest press, in milliseconds, still counted as a tap.
     */
    private final static int CLICK_TIMEOUT_MS = 200;

    public Highlight(@NonNull Context context, RectF highlightRect, OnHighlightClickListener listener) {
        super(context);
        this.setWillNotDraw(false);
        this.listener = listener;
        this.highlightRect = highlightRect;
        initPaint();
    }

    public Highlight(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Highlight(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // From a layout: no rect to leave clear and no listener until one is known.
        this.setWillNotDraw(false);
        this.highlightRect = new RectF();
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    private void redrawMask() {
        Canvas canvas;

        recycleBitmap(maskBitmap);
        // Sized to the measured view; createBitmap rejects a zero width or height.
        maskBitmap = Bitmap.createBitmap(this.getMeasuredWidth(), this.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
        canvas = new Canvas(maskBitmap);
        canvas.drawColor(maskColor);
        Paint paintText = new Paint();
        paintText.setColor(Color.parseColor("#ffffff"));
        float scale = this.getContext().getResources().getDisplayMetrics().scaledDensity;
        // Converts 13 scaled pixels to pixels; at scale 2 this is 26.5.
        float textSize = 13 * scale + 0.5f;
        paintText.setTextSize(textSize);
        // The baseline sits textSize plus 15 below the rect's bottom edge, so with size 26.5 and
        // bottom 300 it lies at 341.5.
        canvas.drawText("点击阅读并同意《用户协议》和《隐私政策》", highlightRect.left, highlightRect.bottom + textSize + 15, paintText);
        paint.setXfermode(CLEAR_XFERMODE);

        recycleBitmap(holeBitmap);
        holeBitmap = Bitmap.createBitmap(this.getMeasuredWidth(), this.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
        Canvas holeCanvas = new Canvas(holeBitmap);

        Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        holePaint.setDither(true);
        holePaint.setAntiAlias(true);
        // Drawn opaque with corner radius 6, so the composite below leaves that area fully clear.
        holeCanvas.drawRoundRect(highlightRect, 6, 6, holePaint);
        // 用 DST_OUT 在遮罩上挖出高亮区域
        canvas.drawBitmap(holeBitmap, 0, 0, paint);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // A failed draw, such as before any layout, is logged so the children still draw.
            canvas.drawBitmap(maskBitmap, 0, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are taken whatever the mode, and every child is measured exactly to the full
        // size.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The mask is rebuilt when the bounds change, or when a detach has recycled it.
        if (changed || (maskBitmap != null && maskBitmap.isRecycled())) {
            redrawMask();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Bitmaps are recycled on detach; onLayout sees the recycled mask and rebuilds it.
        recycleBitmap(holeBitmap);
        recycleBitmap(maskBitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is not masked, so other pointers' events match neither case.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                // Down at 1000 ms and up at 1150 ms counts as a tap; up at 1250 ms does not.
                if (System.currentTimeMillis() - pressTime < CLICK_TIMEOUT_MS && listener != null) {
                    listener.onHighlightClick(Highlight.this);
                }
                break;
        }
        // Always true, so no touch reaches the views beneath the overlay.
        return true;
    }

    /**
     * Receives the overlay itself on each short tap.
     */
    public interface OnHighlightClickListener {
        void onHighlightClick(Highlight highlight);
    }
}
