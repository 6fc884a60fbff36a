/*
 * Loads SDK settings from two sources and reports one merged OtherConfig through a ConfigCallback
 * once both have finished. loadConfig stores the callback and runs the BMS step, which either
 * reads manifest meta-data or POSTs to a config service. It then fetches a per-app JSON file keyed
 * by the union app id. Every path, whether success, failure or skip, calls notifyConfigReady once.
 * The singleton's shared counter fires the callback when it reaches two, and both steps write into
 * the same otherConfig instance.
 */
package com.mellador.common.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.mellador.common.callback.ConfigCallback;
import com.mellador.common.bean.BmsConfig;
import com.mellador.common.bean.OtherConfig;
import com.mellador.httplib.okhttp.FailResponse;
import com.mellador.httplib.okhttp.RequestParams;
import com.mellador.httplib.okhttp.Result;
import com.mellador.httplib.okhttp.SuccessResponse;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 获取后台配置
 */
public class SdkConfigLoader {

    private SdkConfigLoader() {
    }

    /**
     * The holder class creates the instance only on the first getInstance call, and JVM class
     * initialisation makes that creation happen once even across threads.
     */
    private static final class SingletonHolder {
        private static final SdkConfigLoader INSTANCE = new SdkConfigLoader();
    }

    public static SdkConfigLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    //是否开启实名
    private boolean realNameAuthRequired = false;

    public boolean isRealNameAuthRequired() {
        return realNameAuthRequired;
    }

    private void setRealNameAuthRequired(boolean realNameAuthRequired) {
        this.realNameAuthRequired = realNameAuthRequired;
    }

    /**
     * 获取配置
     */
    public void loadConfig(ConfigCallback configCallback) {
        String unionAppId = getUnionAppId();
        // The callback must be stored before loadBmsConfig runs, because that method can call
        // notifyConfigReady synchronously when the app name or version meta-data is missing.
        callback = configCallback;
        loadBmsConfig();//载入pub中配置
        //读取公司项目配置
        if (!TextUtils.isEmpty(unionAppId)) {
            String url = "https://cdn.sdk-config.example/union_sdk/v1.1/pro/game/common/" + unionAppId + ".json";
            RequestParams.Builder requestParamsBuilder = new RequestParams.Builder(RequestParams.RequestType.GET)
                    .url(url);
            // The body is handled in onResponse, which parses the raw JSON string itself, so
            // onSuccess is left empty.
            Result<OtherConfig> result = new Result<OtherConfig>(false) {
                @Override
                public void onSuccess(SuccessResponse<OtherConfig> successResponse) {

                }

                @Override
                public void onFail(FailResponse<OtherConfig> failResponse) {
                    // A failed request turns privacy on and still counts as one completion, so the
                    // callback is not held back.
                    otherConfig.privacyOpen = 1;
                    notifyConfigReady();
                }

                @Override
                public void onResponse(String response) {
                    Gson gson = new Gson();
                    try {
                        // Only privacyOpen is copied from the response. A parse error turns it on,
                        // as a failed request does, and still counts as a completion.
                        OtherConfig loaded = gson.fromJson(response, OtherConfig.class);
                        otherConfig.privacyOpen = loaded.privacyOpen;
                    } catch (Exception e) {
                        otherConfig.privacyOpen = 1;
                    }
                    notifyConfigReady();
                }
            };
            // retryCount is set through reflection to 3. If the field lookup or write fails, the
            // stack trace is printed and the request still goes out with whatever retry count
            // Result already holds.
            try {
                Class clazz = Class.forName("com.mellador.httplib.okhttp.Result");
                Field field = clazz.getDeclaredField("retryCount");
                field.setAccessible(true);
                field.set(result, 3);
            } catch (Exception e) {
                e.printStackTrace();
            }
            RequestParams requestParams = requestParamsBuilder.build();
            result.setRequestParams(requestParams);
            // The connect, write and read timeouts are each 5000 ms.
            requestParams.buildCall().connTimeOut(5000L).writeTimeOut(5000L).readTimeOut(5000L).execute(result);//超时为5秒
        } else {
            // Without an app id no request is made, but the completion is counted anyway so the
            // callback can still reach two.
            otherConfig.privacyOpen = 1;
            notifyConfigReady();
        }
    }

    /**
     * Counts finished steps. Both network callbacks and the synchronous local branch increment it.
     */
    private AtomicInteger completedRequests = new AtomicInteger();
    private OtherConfig otherConfig = new OtherConfig();

    /**
     * Synchronized so the increment-and-check and the callback run as one step. For example, the
     * BMS step finishes and the count becomes 1, so nothing happens; the union fetch then finishes
     * and the count becomes 2, so the callback receives otherConfig on that second caller's
     * thread.
     */
    private synchronized void notifyConfigReady() {
        if (completedRequests.addAndGet(1) == 2) {
            if (callback != null) {
                callback.onConfigLoaded(otherConfig);
            }
        }
    }

    //读取pub配置
    private void loadBmsConfig() {
        // The empty defaults send both a lookup exception and absent keys to the local branch
        // below.
        String appName = "";
        String version = "";
        try {
            ApplicationInfo appInfo = ActivityHelper.getAppContext().getPackageManager().getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                if (appInfo.metaData.containsKey("BMS_CONFIG_APP_NAME")) {
                    appName = appInfo.metaData.getString("BMS_CONFIG_APP_NAME", "");
                    version = appInfo.metaData.getString("BMS_CONFIG_VERSION", "");
                }
            }
        } catch (Exception e) {

        }
        // In the local branch only REAL_NAME_AUTH is read, and otherConfig's realNameAuthOpen,
        // apiAuth and skipAuth are left untouched.
        if (TextUtils.isEmpty(appName) || TextUtils.isEmpty(version)) {
            try {
                ApplicationInfo appInfo = ActivityHelper.getAppContext().getPackageManager().getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    if (appInfo.metaData.containsKey("REAL_NAME_AUTH")) {
                        setRealNameAuthRequired(appInfo.metaData.getBoolean("REAL_NAME_AUTH", false));  //true表示"强制实名认证"
                    }
                }
            } catch (Exception e) {

            }
            notifyConfigReady();
        } else {
            String requestUrl = "https://api.game-config.example/common/config/v2/info";
            RequestParams.Builder requestParamsBuilder = new RequestParams.Builder(RequestParams.RequestType.POST)
                    .url(requestUrl)
                    .addParams("version", version)
                    .addParams("app_name", appName);
            Result<BmsConfig> result = new Result<BmsConfig>(false) {
                @Override
                public void onSuccess(SuccessResponse<BmsConfig> successResponse) {
                    // Each server flag is inverted. With rnAuth 0, realNameAuthRequired is true
                    // and realNameAuthOpen is 1. With rnAuth 1, they are false and 0. rnAuthApi
                    // and rnNoAuthBtn map a value of 1 to 0 and any other value to 1.
                    setRealNameAuthRequired(successResponse.data.rnAuth == 0);//真为开启强制实名认证,假为关闭强制实名认证
                    otherConfig.realNameAuthOpen = successResponse.data.rnAuth == 1 ? 0 : 1;
                    otherConfig.apiAuth = successResponse.data.rnAuthApi == 1 ? 0 : 1;
                    otherConfig.skipAuth = successResponse.data.rnNoAuthBtn == 1 ? 0 : 1;//1为开启跳过有效，0为跳过无效
                    notifyConfigReady();
                }

                @Override
                public void onFail(FailResponse<BmsConfig> failResponse) {
                    // On failure the stricter settings are used: auth is required and open, while
                    // API auth and skipping are both 0.
                    setRealNameAuthRequired(true);//默认开启"强制实名认证"
                    otherConfig.realNameAuthOpen = 1;
                    otherConfig.apiAuth = 0;
                    otherConfig.skipAuth = 0;
                    notifyConfigReady();
                }
            };
            try {
                Class clazz = Class.forName("com.mellador.httplib.okhttp.Result");
                Field field = clazz.getDeclaredField("retryCount");
                field.setAccessible(true);
                field.set(result, 3);
            } catch (Exception e) {
                e.printStackTrace();
            }
            RequestParams requestParams = requestParamsBuilder.build();
            result.setRequestParams(requestParams);
            requestParams.buildCall().connTimeOut(5000L).writeTimeOut(5000L).readTimeOut(5000L).execute(result);//超时为5秒
        }
    }

    /**
     * union_app_id，在meta-data中没找到则读assets下的配置文件
     */
    public String getUnionAppId() {
        // The lookup tries meta-data UNION_APP_ID first, then unionSdkAppId from the
        // UnionConfig.json asset. Any exception, including a missing JSON key thrown by getString,
        // yields an empty string.
        try {
            String config = "";
            // An absent context returns an empty string, which makes loadConfig skip the remote
            // fetch.
            if (ActivityHelper.getAppContext() == null) {
                return "";
            }
            ApplicationInfo appInfo = ActivityHelper.getAppContext().getPackageManager().getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                config = appInfo.metaData.getString("UNION_APP_ID");
                if (!TextUtils.isEmpty(config)) {
                    return config;
                }
            }

            config = readUnionConfigAsset();
            if (TextUtils.isEmpty(config)) {
                return "";
            }

            JSONObject obj = new JSONObject(config);
            String unionSdkAppId = obj.getString("unionSdkAppId");

            if (TextUtils.isEmpty(unionSdkAppId)) {
                return "";
            }
            return unionSdkAppId;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the asset's text, or an empty string when opening or reading it throws, because the
     * return in finally replaces any exception.
     */
    public String readUnionConfigAsset() {
        String config = "";
        try {
            InputStream inputStream = ActivityHelper.getAppContext().getAssets().open("UnionConfig.json");
            config = ActivityHelper.readStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return config;
        }
    }

    private ConfigCallback callback;
}
