/*
 * A clickable span whose pressed state, set through Pressable, switches its background between a
 * given highlight color and transparent. The text uses either a fixed color or the paint's link
 * color, and it is underlined only when asked.
 */
package com.mellador.common.utils;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class ColorClickableSpan extends ClickableSpan implements Pressable {

    private final int bgColor;
    public final int color;
    private final boolean useCustomColor;
    private final boolean underline;
    private boolean pressed;

    public ColorClickableSpan(int pressedBgColor) {
        this(pressedBgColor, 0, false, false);
    }

    public ColorClickableSpan(int pressedBgColor, int color, boolean underline) {
        this(pressedBgColor, color, true, underline);
    }

    /**
     * When useCustomColor is false the color field is ignored, and the one-argument constructor
     * also turns off underline.
     */
    ColorClickableSpan(int pressedBgColor, int color, boolean useCustomColor, boolean underline) {
        this.bgColor = pressedBgColor;
        this.color = color;
        this.useCustomColor = useCustomColor;
        this.underline = underline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (useCustomColor) {
            ds.setColor(color);
        } else {
            ds.setColor(ds.linkColor);
        }

        if (pressed) {
            ds.bgColor = bgColor;
        } else {
            // Transparent, so the highlight clears once the span is released.
            ds.bgColor = Color.TRANSPARENT;
        }

        // Because super.updateDrawState is not called, ClickableSpan's own link styling is
        // skipped, so this flag is the only thing here that sets an underline.
        if (underline) {
            ds.setUnderlineText(true);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        // Only stores the flag; the new background appears the next time the text is drawn and
        // updateDrawState runs.
        this.pressed = pressed;
    }

    @Override
    public boolean isPressed() {
        return pressed;
    }
}
