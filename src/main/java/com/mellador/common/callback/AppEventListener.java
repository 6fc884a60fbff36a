/*
 * Callback interface with one method, onEvent, which takes no arguments and returns nothing.
 */
package com.mellador.common.callback;

public interface AppEventListener {
    void onEvent();
}
