/*
 * Reads, at run time rather than construction, the typed name and ID text from the listener's
 * inputs and passes them with the callback to verifyIdCard.
 */
package com.mellador.common;

import com.mellador.common.base.AuthCallback;

class AuthVerifyTask implements Runnable {
    final AuthSubmitListener listener;
    final AuthCallback callback;

    AuthVerifyTask(AuthSubmitListener listener, AuthCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void run() {
        listener.task.controller.verifyIdCard(listener.nameInput.getText().toString(), listener.idInput.getText().toString(), callback);
    }
}
