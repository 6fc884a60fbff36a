package com.mellador.common.utils;

/**
 * A span that shows a pressed state.
 */
public interface Pressable {
    void setPressed(boolean pressed);

    boolean isPressed();
}
