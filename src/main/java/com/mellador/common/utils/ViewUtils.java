/*
 * Two view helpers. One finds where a child sits inside a chosen ancestor by walking up the parent
 * chain and summing each view's offset within its parent. The other builds a rounded, filled
 * background with a drop shadow. Its padding, shadow offset and layer inset depend on the shadow
 * direction, and it also switches the passed view to a software layer.
 */
package com.mellador.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

public class ViewUtils {

    private static final String NO_SAVE_STATE_FRAME_LAYOUT = "NoSaveStateFrameLayout";

    // 获取子元素相对视图的坐标值
    public static Rect getRelativeHitRect(View root, View child) {
        // Null input gives an all-zero rect rather than an exception.
        if (child == null || root == null) {
            return new Rect();
        }
        // Stays null when the context is not an Activity; the walk then ends at root or at the top
        // of the hierarchy.
        View decorView = null;
        Context context = child.getContext();
        if (context instanceof Activity) {
            decorView = ((Activity) context).getWindow().getDecorView();
        }
        Rect absoluteRect = new Rect();
        Rect tmpRect = new Rect();
        // For the root itself the result is its hit rect in its parent's coordinates, not a rect
        // at 0,0.
        if (child == root) {
            child.getHitRect(absoluteRect);
            return absoluteRect;
        }
        View view = child;
        // The root's own offset is never added. Example: child at (10,20) inside P, and P at (5,5)
        // inside root, gives left 15 and top 25.
        while (view != null && view != decorView && view != root) {
            try {
                view.getHitRect(tmpRect);
                // Views with this class name add no offset of their own.
                if (!view.getClass().getSimpleName().equals(ViewUtils.NO_SAVE_STATE_FRAME_LAYOUT)) {
                    absoluteRect.left += tmpRect.left;
                    absoluteRect.top += tmpRect.top;
                }
                view = (View) view.getParent();
            } catch (Exception e) {
                // The top of the hierarchy, whose parent is no View: the walk ends here.
                e.printStackTrace();
                break;
            }
            // When the new view sits directly in a ViewPager, the walk jumps to the pager, so that
            // view's offset is not added.
            if (view != null && view.getParent() != null && view.getParent() instanceof ViewPager) {
                view = (View) view.getParent();
            }
        }
        // Size comes from the child's measured width and height, not from its hit rect.
        absoluteRect.right = absoluteRect.left + child.getMeasuredWidth();
        absoluteRect.bottom = absoluteRect.top + child.getMeasuredHeight();
        return absoluteRect;
    }

    /**
     * 根据条件生成圆角阴影矩形
     *
     * @param paddingView 因为需要的阴影扩大边框的原因，所以真实宽矩形和高会更视图大，所以从参照控件确立矩形宽高，并且适当的保留控件进行padding处理，可以扩大阴影效果
     * @param fillColor   实心颜色
     * @param radius      圆角半径
     * @param shadowColor 阴影颜色
     * @param shadowSize  阴影的范围,需要的阴影扩大边框的范围,可以调节整体的padding
     * @param gravity     阴影方向 (Gravity.TOP / Gravity.CENTER / 其他)
     * @return 返回符合条件的矩形
     */
    public static Drawable createShadowDrawable(View paddingView, @ColorRes int fillColor
            , @DimenRes int radius, @ColorRes int shadowColor
            , @DimenRes int shadowSize, int gravity) {
        float cornerRadius = paddingView.getContext().getResources().getDimension(radius);
        // Dimension resources come back in pixels; the shadow size is truncated to whole pixels.
        int shadowPx = (int) paddingView.getContext().getResources().getDimension(shadowSize);//padding
        int shadowColorValue = ContextCompat.getColor(paddingView.getContext(), shadowColor);
        int fillColorValue = ContextCompat.getColor(paddingView.getContext(), fillColor);//填充色

        // RoundRectShape takes x and y radius pairs for the four corners, so all eight entries are
        // equal here.
        final float[] outRadii = new float[8];
        //四个角的圆角矩形的半径
        outRadii[0] = cornerRadius;
        outRadii[1] = cornerRadius;

        outRadii[2] = cornerRadius;
        outRadii[3] = cornerRadius;

        outRadii[4] = cornerRadius;
        outRadii[5] = cornerRadius;

        outRadii[6] = cornerRadius;
        outRadii[7] = cornerRadius;

        Paint paintForMeasure = new Paint();
        paintForMeasure.setStyle(Paint.Style.FILL);
        paintForMeasure.setShadowLayer(cornerRadius, 0, 0, Color.TRANSPARENT);

        Rect bgPadding = new Rect();
        int top = 0;
        bgPadding.left = 0;
        bgPadding.right = 0;
        // Example with shadowPx 12: TOP gives top 24 and bottom 0; CENTER gives 12 and 12; any
        // other value gives top 12, bottom 24 and a downward shadow offset of 4.
        switch (gravity) {
            case Gravity.TOP:
                bgPadding.top = shadowPx * 2;
                bgPadding.bottom = 0;
                break;
            case Gravity.CENTER:
                bgPadding.top = shadowPx;
                bgPadding.bottom = shadowPx;
                break;
            default:
                bgPadding.top = shadowPx;
                bgPadding.bottom = shadowPx * 2;
                top = shadowPx / 3;
                break;
        }
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setPadding(bgPadding);
        shapeDrawable.getPaint().setColor(fillColorValue);
        // Blur is a third of the corner radius, and the y offset is nonzero only in the default
        // case.
        shapeDrawable.getPaint().setShadowLayer(cornerRadius / 3, 0, top, shadowColorValue);
        // The view is given a software layer drawn with the fill paint.
        paddingView.setLayerType(View.LAYER_TYPE_SOFTWARE, shapeDrawable.getPaint());
        shapeDrawable.setShape(new RoundRectShape(outRadii, null, null));
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{shapeDrawable});
        // Insets the single layer by shadowPx on its top edge only.
        drawable.setLayerInset(0, 0, shadowPx, 0, 0);
        return drawable;
    }
}
