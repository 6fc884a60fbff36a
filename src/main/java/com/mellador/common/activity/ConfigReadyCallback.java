/*
 * Receives the loaded config and hands it to the UI thread, because showPrivacyDialog sets the
 * content view and touches widgets.
 */
package com.mellador.common.activity;

import com.mellador.common.bean.OtherConfig;
import com.mellador.common.callback.ConfigCallback;

class ConfigReadyCallback implements ConfigCallback {//配置管理接口回调
    final SplashActivity activity;

    ConfigReadyCallback(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfigLoaded(OtherConfig config) {
        activity.runOnUiThread(new ConfigReadyRunnable(this, config));
    }
}
