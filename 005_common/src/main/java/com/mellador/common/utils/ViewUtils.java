package com.mellador.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

public class ViewUtils {
    private final static String frameLayoutClassName = "NoSaveStateFrameLayout";

    /**
     * 获取控件指定父窗口内坐标
     *
     * @param parent     指定父窗口
     * @param targetView 目标窗口
     * @return 目标窗口指定父窗口内坐标
     */
    public static Rect getRelativeRect(View parent, View targetView) {
        if (targetView == null || parent == null) {
            return new Rect();
        }

        View rootView = null;
        Context context = targetView.getContext();
        if (context instanceof Activity) {
            rootView = ((Activity) context).getWindow().getDecorView();
        }
        Rect relativeRect = new Rect();
        Rect spaceRect = new Rect();
        // 指定父窗口就是当前窗口，判断当前窗口位置即可
        if (targetView == parent) {
            targetView.getHitRect(relativeRect);
            return relativeRect;
        }

        // 获取当前窗口相对指定父窗口的位置
        View currentView = targetView;
        while (currentView != null && currentView != rootView && currentView != parent) {
            try {
                currentView.getHitRect(spaceRect);

                String className = currentView.getClass().getSimpleName();
                // 忽略NoSaveStateFrameLayout窗口
                if (!TextUtils.equals(className, frameLayoutClassName)) {
                    // 累计当前窗口相对父窗口位置
                    relativeRect.left += spaceRect.left;
                    relativeRect.top += spaceRect.top;
                }
                currentView = (View) currentView.getParent();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // viewpager fragment
            if (currentView != null && currentView.getParent() != null && currentView.getParent() instanceof ViewPager) {
                currentView = (View) currentView.getParent();
            }

        }

        relativeRect.right = relativeRect.left + targetView.getMeasuredWidth();
        relativeRect.bottom = relativeRect.top + targetView.getMeasuredHeight();
        return relativeRect;
    }

    /**
     * 创建带阴影的圆角背景，direction决定阴影方向
     */
    public static Drawable createShadowBackground(View view, @ColorRes int  backgroundColorId, @DimenRes int  cornerResId, @ColorRes int  shadowColorId, @DimenRes int  inset, int direction) {
        float cornerRadius = view.getContext().getResources().getDimension(cornerResId);
        int insetDimens = (int) view.getContext().getResources().getDimension(inset);
        int shadowColor = ContextCompat.getColor(view.getContext(), shadowColorId);
        int backgroundColor = ContextCompat.getColor(view.getContext(), backgroundColorId);

        float innerR[] = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        Paint backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setShadowLayer(cornerRadius, 0, 0, 0);

        Rect shadowRect = new Rect();
        shadowRect.left = 0;
        shadowRect.right = 0;
        int abTopY = 0;
        switch (direction) {
            case Gravity.TOP:
                shadowRect.top = insetDimens * 2;
                shadowRect.bottom = 0;
                abTopY = 0;
                break;
            case Gravity.CENTER:
                shadowRect.top = insetDimens;
                shadowRect.bottom = insetDimens;
                abTopY = 0;
                break;
            case Gravity.BOTTOM:
            default:
                shadowRect.top = insetDimens;
                shadowRect.bottom = insetDimens * 2;
                abTopY = insetDimens / 3;
                break;
        }

        ShapeDrawable backgroundDrawable = new ShapeDrawable();
        backgroundDrawable.setPadding(shadowRect);
        backgroundDrawable.getPaint().setColor(backgroundColor);

        backgroundDrawable.getPaint().setShadowLayer(cornerRadius / 3, 0, abTopY, shadowColor);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, backgroundDrawable.getPaint());
        backgroundDrawable.setShape(new RoundRectShape(innerR, null, null));

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundDrawable});
        layerDrawable.setLayerInset(0, 0, insetDimens, 0, 0);
        return layerDrawable;
    }
}
