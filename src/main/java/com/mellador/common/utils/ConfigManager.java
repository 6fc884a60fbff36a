/*
 * Process-wide singleton that loads game settings from two remote sources and merges them into one
 * shared OtherConfig. loadConfig stores the callback, starts requestBmsConfig, and then fetches a
 * JSON file named after the union app id. Each source calls notifyIfReady once, whether its
 * request succeeds, fails or is skipped. notifyIfReady passes the config to the callback on every
 * second report, so the callback runs after both sources have reported. The app id and BMS app
 * name come from manifest metadata first, then from the UnionConfig.json asset.
 */
package com.mellador.common.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.mellador.common.bean.BmsConfig;
import com.mellador.common.bean.OtherConfig;
import com.mellador.common.callback.ConfigCallback;
import com.mellador.httplib.okhttp.FailResponse;
import com.mellador.httplib.okhttp.RequestParams;
import com.mellador.httplib.okhttp.Result;
import com.mellador.httplib.okhttp.SuccessResponse;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置管理类
 *
 */
public class ConfigManager {

    private ConfigCallback callback;
    /**
     * Counts reports across all loadConfig calls, so each call must produce exactly two reports
     * for the pairs to stay aligned.
     */
    private AtomicInteger reportCount = new AtomicInteger();
    /**
     * Written by both sources, each to its own fields; the callback receives this same object, not
     * a copy.
     */
    private OtherConfig config = new OtherConfig();
    /**
     * Set by the BMS response, by its failure, or by the REAL_NAME_AUTH metadata fallback; stays
     * false if none of these runs.
     */
    private boolean realNameAuth = false;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    private void setRealNameAuth(boolean auth) {
        realNameAuth = auth;
    }

    public boolean isRealNameAuth() {
        return realNameAuth;
    }

    /**
     * Created once on the first getInstance call, through class initialization.
     */
    private static final class InstanceHolder {
        private static final ConfigManager instance = new ConfigManager();
    }


    public void loadConfig(ConfigCallback callback) {
        String appId = getUnionAppId();
        // Stored before any request starts, so even an early report reaches this callback.
        this.callback = callback;
        requestBmsConfig();
        if (!TextUtils.isEmpty(appId)) {
            // The app id becomes the file name; for example id "abc" gives
            // ".../game/common/abc.json".
            String url = "https://static-config.example/union_sdk/v1.1/pro/game/common/" + appId + ".json";
            RequestParams.Builder builder = new RequestParams.Builder(RequestParams.RequestType.GET).url(url);
            Result<OtherConfig> result = new Result<OtherConfig>(false) {
                @Override
                public void onResponse(String response) {
                    Gson gson = new Gson();
                    try {
                        // A parse failure turns privacy on, as a failed request does, and
                        // notifyIfReady still runs so the pair completes.
                        OtherConfig otherConfig = gson.fromJson(response, OtherConfig.class);
                        config.privacyOpen = otherConfig.privacyOpen;
                        // Blank links keep the current values, while privacyOpen and statInterval
                        // are always overwritten by the parsed ones.
                        if (!TextUtils.isEmpty(otherConfig.privacyLink)) {
                            config.privacyLink = otherConfig.privacyLink;
                        }
                        if (!TextUtils.isEmpty(otherConfig.termsLink)) {
                            config.termsLink = otherConfig.termsLink;
                        }
                        config.statInterval = otherConfig.statInterval;
                    } catch (Exception e) {
                        config.privacyOpen = 1;
                    }

                    notifyIfReady();
                }

                @Override
                public void onSuccess(SuccessResponse<OtherConfig> response) {

                }

                @Override
                public void onFail(FailResponse<OtherConfig> response) {
                    // A failed fetch turns privacy on and still counts as this source's report.
                    config.privacyOpen = 1;
                    notifyIfReady();
                }
            };
            try {
                // Sets the private retryCount field of Result to 3 through reflection; if that
                // fails, the error is only printed and the request goes ahead with the field
                // unchanged.
                Field retryCount = Class.forName("com.mellador.httplib.okhttp.Result").getDeclaredField("retryCount");
                retryCount.setAccessible(true);
                retryCount.set(result, 3);
            } catch (Exception e) {
                e.printStackTrace();
            }
            RequestParams requestParams = builder.build();
            result.setRequestParams(requestParams);
            // Connect, write and read each time out after 5000 ms.
            requestParams
                    .buildCall()
                    .connTimeOut(5000L)
                    .writeTimeOut(5000L)
                    .readTimeOut(5000L)
                    .execute(result);
        } else {
            // Without an app id there is no fetch, but the report is still counted so the pair
            // completes.
            config.privacyOpen = 1;
            notifyIfReady();
        }
    }

    // Both config requests report here; the callback fires once both have finished
    private synchronized void notifyIfReady() {
        // Example: the first loadConfig yields counts 1 and 2, so the callback fires at 2; a
        // second call yields 3 and 4 and fires at 4.
        int count = reportCount.addAndGet(1);
        if (count % 2 == 0) {
            if (callback != null) {
                callback.onConfigLoaded(config);
            }
        }
    }

    /**
     * Finds the app name and version: from BMS_CONFIG_APP_NAME and BMS_CONFIG_VERSION metadata
     * (the version is read only when the name key exists), then bmsAppName from the asset, then
     * the package versionName.
     */
    private void requestBmsConfig() {
        String appName = "";
        String versionName = "";
        try {
            ApplicationInfo info = ActivityHelper.getAppContext().getPackageManager().getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey("BMS_CONFIG_APP_NAME")) {
                appName = info.metaData.getString("BMS_CONFIG_APP_NAME", "");
                versionName = info.metaData.getString("BMS_CONFIG_VERSION", "");
            }
        } catch (Exception e) {

        }

        // A missing bmsAppName key throws JSONException, which is ignored, so the name stays
        // empty.
        if (TextUtils.isEmpty(appName)) {
            String config = readUnionConfig();
            if (!TextUtils.isEmpty(config)) {
                try {
                    JSONObject jsonObject = new JSONObject(config);
                    appName = jsonObject.getString("bmsAppName");
                } catch (JSONException e) {

                }
            }
        }

        if (TextUtils.isEmpty(versionName)) {
            try {
                PackageInfo info = ActivityHelper.getAppContext().getPackageManager().getPackageInfo(ActivityHelper.getAppContext().getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // The POST is sent only when both values were found; otherwise the fallback branch reports
        // without changing any config field.
        if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(versionName)) {
            RequestParams.Builder builder = new RequestParams.Builder(RequestParams.RequestType.POST)
                    .url("https://game.config-service.example/common/config/v2/info")
                    .addParams("version", versionName)
                    .addParams("app_name", appName);

            Result<BmsConfig> result = new Result<BmsConfig>(false) {
                @Override
                public void onSuccess(SuccessResponse<BmsConfig> response) {
                    // Server value 1 maps to 0 and anything else to 1. For example, rnAuth 1 gives
                    // realNameAuthOpen 0 and realNameAuth false, while rnAuth 0 gives
                    // realNameAuthOpen 1 and realNameAuth true.
                    ConfigManager.this.setRealNameAuth((response.data.rnAuth == 0));
                    config.realNameAuthOpen = ((response.data.rnAuth == 1) ? 0 : 1);
                    config.apiAuth = ((response.data.rnAuthApi == 1) ? 0 : 1);
                    config.skipAuth = ((response.data.rnNoAuthBtn == 1) ? 0 : 1);
                    // fromServer is set only here, so it marks config values that came from a
                    // successful BMS reply.
                    config.fromServer = 1;

                    notifyIfReady();
                }

                @Override
                public void onFail(FailResponse<BmsConfig> response) {
                    // On failure real-name auth is turned on, both auth flags are cleared, and
                    // fromServer is left as it was.
                    ConfigManager.this.setRealNameAuth(true);
                    config.realNameAuthOpen = 1;
                    config.apiAuth = 0;
                    config.skipAuth = 0;

                    notifyIfReady();
                }
            };

            try {
                Field retryCount = Class.forName("com.mellador.httplib.okhttp.Result").getDeclaredField("retryCount");
                retryCount.setAccessible(true);
                retryCount.set(result, 3);
            } catch (Exception e) {
                e.printStackTrace();
            }

            RequestParams requestParams = builder.build();
            result.setRequestParams(requestParams);

            requestParams
                    .buildCall()
                    .connTimeOut(5000L)
                    .writeTimeOut(5000L)
                    .readTimeOut(5000L)
                    .execute(result);
        } else {
            // realNameAuth changes only if the REAL_NAME_AUTH key is present; otherwise it keeps
            // its earlier value.
            try {
                ApplicationInfo info = ActivityHelper.getAppContext().getPackageManager().getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null && info.metaData.containsKey("REAL_NAME_AUTH")) {
                    setRealNameAuth(info.metaData.getBoolean("REAL_NAME_AUTH", false));
                }
            } catch (Exception e) {

            }

            notifyIfReady();
        }
    }

    /**
     * Checks UNION_APP_ID metadata first, then unionSdkAppId in the asset. A missing context,
     * missing key, empty value or any exception gives "".
     */
    public String getUnionAppId() {
        try {
            if (ActivityHelper.getAppContext() == null)
                return "";
            ApplicationInfo appInfo = ActivityHelper.getAppContext().getPackageManager().getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                String unionAppId = appInfo.metaData.getString("UNION_APP_ID");
                if (!TextUtils.isEmpty(unionAppId)) {
                    return unionAppId;
                }
            }
            String config = readUnionConfig();
            if (TextUtils.isEmpty(config)) return "";
            JSONObject jsonObject = new JSONObject(config);
            String unionSdkAppId = jsonObject.getString("unionSdkAppId");
            if (!TextUtils.isEmpty(unionSdkAppId)) {
                return unionSdkAppId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Because the return is in finally, the method always returns content, which is empty when the
     * asset cannot be opened or read.
     */
    public String readUnionConfig() {
        String content = "";
        try {
            InputStream inputStream = ActivityHelper.getAppContext().getAssets().open("UnionConfig.json");
            content = ActivityHelper.readStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return content;
        }
    }
}
