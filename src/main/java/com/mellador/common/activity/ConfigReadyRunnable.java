/*
 * Runs on the UI thread and builds the consent screen using the privacy and terms links from the
 * loaded config.
 */
package com.mellador.common.activity;

import com.mellador.common.bean.OtherConfig;

class ConfigReadyRunnable implements Runnable {
    final OtherConfig config;
    final ConfigReadyCallback callback;

    ConfigReadyRunnable(ConfigReadyCallback callback, OtherConfig config) {
        this.callback = callback;
        this.config = config;
    }

    @Override
    public void run() {
        this.callback.activity.showPrivacyDialog(this.config.privacyLink, this.config.termsLink);//给隐私协议设置url
    }
}
