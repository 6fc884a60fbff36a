/*
 * Runnable queued on the launcher's handler once the verification dialog appears; it starts
 * advertising initialization there.
 */
package com.mellador.common;

class AuthDialogAdvInitTask implements Runnable {
    final AuthDialogShowListener listener;

    AuthDialogAdvInitTask(AuthDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        WonderSdkLauncher.getInstance().initAdvertising();
    }
}
