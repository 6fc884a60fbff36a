package com.mellador.common.base;

/**
 * Receives the ID-check service's answer (its JSON body, or null when the request failed).
 */
public interface AuthCallback {
    void onResult(String result);
}
