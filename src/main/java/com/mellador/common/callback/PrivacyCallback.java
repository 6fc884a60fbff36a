/*
 * Callback interface with one method, onPrivacyAccept, which takes no arguments and returns
 * nothing.
 */
package com.mellador.common.callback;

public interface PrivacyCallback {
    void onPrivacyAccept();
}
