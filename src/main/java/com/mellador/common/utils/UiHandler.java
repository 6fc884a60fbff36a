package com.mellador.common.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler PlayTimeController counts play time on, bound to the looper it is given.
 */
public class UiHandler extends Handler {
    public UiHandler(Looper looper) {
        super(looper);
    }
}
