/*
 * Process-wide singleton that resolves the union app id and fetches the per-app remote config for
 * it. fetchConfig builds a GET URL from the id and hands the response to ConfigFetchCallback,
 * which sets the realNameAuthEnabled flag and delivers the config. When no id is found or
 * PlayTimeController has no UI handler, it skips the network and posts a default config with
 * privacyOpen 1 and the flag cleared.
 */
package com.mellador.common.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mellador.common.CommonSdk;
import com.mellador.common.WonderSdkLauncher;
import com.mellador.common.PlayTimeController;
import com.mellador.common.callback.ConfigCallback;
import com.mellador.common.bean.OtherConfig;
import com.mellador.httplib.okhttp.OkHttp;
import com.mellador.httplib.okhttp.RequestParams;

import org.json.JSONObject;

import java.io.InputStream;

public class UnionConfigManager {
  private UnionConfigManager() {}
  public static UnionConfigManager getInstance() {
    return SingletonHolder.instance;
  }
  /**
   * Holder idiom: the instance is created on the first getInstance call, and class initialization
   * guarantees a single instance across threads.
   */
  private static final class SingletonHolder {
    private static final UnionConfigManager instance = new UnionConfigManager();
  }
  // 优先读取 manifest 中的 UNION_APP_ID，其次读取 assets 中的 UnionConfig.json
  private String getUnionAppId() {
    try {
      if (ActivityHelper.getAppContext() == null) {
        return "";
      }
      ApplicationInfo appInfo = ActivityHelper.getAppContext().getPackageManager().getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
      if (appInfo != null && appInfo.metaData != null) {
        String unionId = appInfo.metaData.getString("UNION_APP_ID");
        if (!TextUtils.isEmpty(unionId)) {
          return unionId;
        }
      }
      String unionConfig = this.readUnionConfig();
      if (TextUtils.isEmpty(unionConfig)) {
        return "";
      }
      JSONObject obj = new JSONObject(unionConfig);
      // getString throws JSONException when unionSdkAppId is absent, and the catch turns that into
      // an empty id.
      String unionSdkAppId = obj.getString("unionSdkAppId");
      if (!TextUtils.isEmpty(unionSdkAppId)) {
        return unionSdkAppId;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }
  private boolean realNameAuthEnabled = false;
  public boolean isRealNameAuthEnabled() {
    return this.realNameAuthEnabled;
  }
  void setRealNameAuthEnabled(boolean value) {
    this.realNameAuthEnabled = value;
  }
  public void fetchConfig(final ConfigCallback callback) {
    final String appId = this.getUnionAppId();
    if (!TextUtils.isEmpty(appId) && PlayTimeController.getInstance().getUiHandler() != null) {
      // For an id of 1001, the config is fetched from .../v1.1/pro/game/common/1001.json.
      String configUrl = "https://sdk-storage.example/union_sdk/v1.1/pro/game/common/" + appId + ".json";

      RequestParams.Builder builder = new RequestParams.Builder(RequestParams.RequestType.GET).url(configUrl);
      OkHttp.getInstance().executeGet(builder.build(), new ConfigFetchCallback(this, appId, callback));
    } else {
      WonderSdkLauncher.getInstance().getHandler().post(new Runnable() {
        @Override
        public void run() {
          OtherConfig config = new OtherConfig();
          config.privacyOpen = 1;
          UnionConfigManager.this.setRealNameAuthEnabled(false);
          callback.onConfigLoaded(config);
        }
      });
    }
  }
  public String readUnionConfig() {
    String result = "";
    try {
      InputStream stream = ActivityHelper.getAppContext().getAssets().open("UnionConfig.json");
      result = ActivityHelper.readStream(stream);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Returning from finally means result is returned in every case, holding the asset's text or
      // an empty string when opening or reading fails.
      return result;
    }
  }
}
