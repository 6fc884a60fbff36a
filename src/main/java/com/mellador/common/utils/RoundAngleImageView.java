/*
 * Image view that draws itself into an offscreen bitmap, erases its top-left and top-right corners
 * into rounded shapes, then copies the bitmap to the real canvas. Corner sizes come from the
 * roundWidth and roundHeight attributes in pixels, or from a default of 9 scaled by screen density
 * when the view is built without attributes. The bottom corner methods draw nothing, so those
 * corners keep the image's own edges.
 */
package com.mellador.common.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.mellador.common.R;

public class RoundAngleImageView extends AppCompatImageView {

    /**
     * With attributes, 9 is the fallback in raw pixels; without them it is multiplied by density,
     * so a density of 2.0 gives 18 px.
     */
    private int cornerWidth = 9;
    private int cornerHeight = 9;

    private Paint maskPaint;
    private Paint bitmapPaint;

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RoundAngleImageView(Context context) {
        super(context);

        initAttributes(context, null);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
            cornerWidth = typedArray.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundWidth, cornerWidth);
            cornerHeight = typedArray.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundHeight, cornerHeight);
            typedArray.recycle();
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            cornerWidth = (int) (cornerWidth * density);
            cornerHeight = (int) (cornerHeight * density);
        }
        maskPaint = new Paint();
        maskPaint.setColor(Color.WHITE);
        maskPaint.setAntiAlias(true);
        // With DST_OUT, wherever the opaque mask draws, the pixels already in the bitmap become
        // transparent; the mask's color has no effect.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        bitmapPaint = new Paint();
        bitmapPaint.setXfermode(null);
    }

    /**
     * The path covers the area between the corner's two outer edges and a quarter arc of an oval
     * twice the corner size. Starting at -90 and sweeping -90 runs the arc from (cornerWidth, 0)
     * to (0, cornerHeight), so only the area outside the curve is filled and erased.
     */
    private void drawTopLeftCorner(Canvas canvas) {
        Path clipPath = new Path();
        clipPath.moveTo(0, cornerHeight);
        clipPath.lineTo(0, 0);
        clipPath.lineTo(cornerWidth, 0);
        clipPath.arcTo(new RectF(0, 0, 2 * cornerWidth, 2 * cornerHeight), -90, -90);
        clipPath.close();

        canvas.drawPath(clipPath, maskPaint);
    }

    private void drawBottomLeftCorner(Canvas canvas) {
    }

    private void drawBottomRightCorner(Canvas canvas) {
    }

    private void drawTopRightCorner(Canvas canvas) {
        Path clipPath = new Path();
        clipPath.moveTo(getWidth(), cornerHeight);
        clipPath.lineTo(getWidth(), 0);
        clipPath.lineTo(getWidth() - cornerWidth, 0);
        // Mirror of the top-left case: the oval sits against the right edge, and a +90 sweep runs
        // from (width - cornerWidth, 0) to (width, cornerHeight).
        clipPath.arcTo(new RectF(getWidth() - 2 * cornerWidth, 0, getWidth(), 2 * cornerHeight), -90, 90);
        clipPath.close();

        canvas.drawPath(clipPath, maskPaint);
    }

    @Override
    public void draw(Canvas canvas) {
        // A new bitmap the size of the view is made on every draw and recycled at the end; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);

        // Drawing into the offscreen canvas first means DST_OUT erases only this view's pixels,
        // not what is already drawn on the target canvas.
        super.draw(bitmapCanvas);

        drawTopLeftCorner(bitmapCanvas);
        drawBottomLeftCorner(bitmapCanvas);
        drawTopRightCorner(bitmapCanvas);
        drawBottomRightCorner(bitmapCanvas);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        bitmap.recycle();
    }
}
