/*
 * Receives the outcome of the GET request that UnionConfigManager.fetchConfig starts for the
 * remote config. A body that Gson can parse sets the manager's real-name-auth flag, logs a stat
 * event tagged with the app id, and passes the parsed config on. A failed request, or an empty or
 * unparseable body, instead clears the flag and passes a default config with privacyOpen set to 1.
 * Either way the callback is posted to the launcher's handler rather than called directly.
 */
package com.mellador.common.utils;

import com.google.gson.Gson;
import com.mellador.common.CommonSdk;
import com.mellador.common.WonderSdkLauncher;
import com.mellador.common.callback.ConfigCallback;
import com.mellador.common.bean.OtherConfig;
import com.mellador.httplib.okhttp.FailResponse;
import com.mellador.httplib.okhttp.Result;
import com.mellador.httplib.okhttp.SuccessResponse;

import java.util.LinkedHashMap;
import java.util.Map;

class ConfigFetchCallback extends Result {
  final UnionConfigManager manager;
  final String appId;
  final ConfigCallback callback;

  ConfigFetchCallback(UnionConfigManager manager, String appId, ConfigCallback callback) {
    this.manager = manager;
    this.appId = appId;
    this.callback = callback;
  }

  @Override
  public void onSuccess(SuccessResponse successResponse) {
  }

  @Override
  public void onFail(FailResponse failResponse) {
    // failResponse is never read here, which is what lets onResponse pass null.
    final OtherConfig config = new OtherConfig();
    this.manager.setRealNameAuthEnabled(false);
    config.privacyOpen = 1;
    WonderSdkLauncher.getInstance().getHandler().post(new Runnable() {
      @Override
      public void run() {
        ConfigFetchCallback.this.callback.onConfigLoaded(config);
      }
    });
  }

  @Override
  public void onResponse(final String response) {
    OtherConfig parsed = null;
    try {
      parsed = new Gson().fromJson(response, OtherConfig.class);
    } catch (Exception e) {
    }
    if (parsed == null) {
      // An empty or unreadable body counts as a failed request.
      onFail(null);
      return;
    }
    final OtherConfig config = parsed;
    // Only a realNameAuthOpen equal to 1 turns real-name auth on.
    this.manager.setRealNameAuthEnabled(config.realNameAuthOpen == 1);
    Map<String, String> stat = new LinkedHashMap<>();
    stat.put("tab1", this.appId);
    CommonSdk.getInstance().bmsStatEvent("ad_appid", "获取下发配置-广告AppID", stat);

    WonderSdkLauncher.getInstance().getHandler().post(new Runnable() {
      @Override
      public void run() {
        ConfigFetchCallback.this.callback.onConfigLoaded(config);
      }
    });
  }
}
