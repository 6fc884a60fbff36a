/*
 * Starts advertising initialization on the launcher's handler after an already verified user
 * confirms the first-time notice.
 */
package com.mellador.common;

class TimeLimitAdvInitTask implements Runnable {

    final TimeLimitConfirmListener listener;

    TimeLimitAdvInitTask(TimeLimitConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        WonderSdkLauncher.getInstance().initAdvertising();
    }
}
