/*
 * Loads the SDK's remote configuration from two sources at once and hands the merged result to one
 * callback. init stores the callback and starts the BMS request or its local fallback. When a
 * union app id is found, it also starts a GET for a per-app JSON file. Each path records its
 * outcome in the shared OtherConfig and then calls notifyCallback, which calls back on every
 * second completion, so the callback sees config after both sources have finished or failed. Ids
 * and names come from manifest meta-data first, then from the UnionConfig.json asset.
 */
package com.mellador.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfigManager {

    /**
     * The holder class is loaded, and the instance built, only on the first getInstance call.
     * Class initialization runs once, so every caller gets the same instance without a lock.
     */
    private static final class InstanceHolder {
        private final static SdkConfigManager instance = new SdkConfigManager();
    }

    private SdkConfigManager() {}

    public static SdkConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Stays false until a BMS response, a failed BMS request or the REAL_NAME_AUTH meta-data sets
     * it.
     */
    private boolean realNameAuth = false;

    public boolean getRealNameAuth() {
        return realNameAuth;
    }

    private void setRealNameAuth(boolean open) {
        this.realNameAuth = open;
    }

    private ConfigCallback callback;

    public void init(ConfigCallback cb) {
        String unionAppId = getUnionAppId();
        // Stored before fetchBmsConfig runs, because its fallback path calls notifyCallback
        // synchronously and would otherwise find no callback.
        this.callback = cb;
        fetchBmsConfig();
        if(!TextUtils.isEmpty(unionAppId)) {
            //正式
            String url = "https://cdn.example/union_sdk/v1.1/pro/game/common/" + unionAppId + ".json";
            RequestParams.Builder requestBuilder = new RequestParams.Builder(RequestParams.RequestType.GET).url(url);
            Result result = new Result<OtherConfig>(false) {
                @Override
                public void onSuccess(SuccessResponse<OtherConfig> response) {

                }

                @Override
                public void onFail(FailResponse<OtherConfig> response) {
                    // A failed fetch turns privacy on and keeps the default links, then still
                    // counts as one completion.
                    config.privacyOpen = 1;
                    notifyCallback();
                }

                @Override
                public void onResponse(String response) {
                    Gson gson = new Gson();
                    try {
                        OtherConfig otherConfig = gson.fromJson(response, OtherConfig.class);
                        // privacyOpen and statInterval are always taken from the response, while
                        // the links are replaced only when non-empty. A parse error turns privacy
                        // on, as a failed fetch does, and still counts as completion.
                        config.privacyOpen = otherConfig.privacyOpen;

                        if(!TextUtils.isEmpty(otherConfig.privacyLink)) {
                            config.privacyLink = otherConfig.privacyLink;
                        }

                        if(!TextUtils.isEmpty(otherConfig.termsLink)) {
                            config.termsLink = otherConfig.termsLink;
                        }

                        config.statInterval = otherConfig.statInterval;
                    }catch (Exception e) {
                        config.privacyOpen = 1;
                    }
                    notifyCallback();
                }

            };
            // Sets the private retryCount field of this Result instance to 3. If the field cannot
            // be found or set, the stack trace is printed and the request goes ahead with the
            // value the field already had.
            try {
                //反射给retryCount赋值
                Class<?> resultClass = Class.forName("com.mellador.httplib.okhttp.Result");
                Field field = resultClass.getDeclaredField("retryCount");
                field.setAccessible(true);
                field.set(result,3);
            } catch (Exception e) {
                e.printStackTrace();
            }

            RequestParams requestParams = requestBuilder.build();
            result.setRequestParams(requestParams);
            // Connect, write and read timeouts are 5000 ms each.
            requestParams.buildCall()
                    .connTimeOut(5000L)
                    .writeTimeOut(5000L)
                    .readTimeOut(5000L)
                    .execute(result);

        }else  {
            // Without a union app id there is nothing to fetch, so privacy is turned on and this
            // half counts as done at once.
            config.privacyOpen = 1;
            notifyCallback();
        }
    }

    /**
     * Counts completions across all init calls and is never reset, so a second init fires the
     * callback again after its own two completions.
     */
    private AtomicInteger callCount = new AtomicInteger();

    /**
     * One object is shared by both requests and passed to the callback. Each init keeps writing
     * into the same instance.
     */
    private OtherConfig config = new OtherConfig();

    /**
     * 两个配置请求都完成后才回调
     */
    private synchronized void notifyCallback() {
        // For example, the first completion makes the count 1, which is odd, so nothing happens.
        // The second makes it 2 and the callback gets config. A second init then continues with 3
        // and 4.
        if(callCount.addAndGet(1)%2==0) {
            if(callback!=null) {
                callback.onConfigLoaded(config);
            }
        }
    }

    /**
     * 拉取BMS配置
     */
    private void fetchBmsConfig() {
        // The version is read from meta-data only when BMS_CONFIG_APP_NAME is present. Otherwise
        // both values fall through to the fallbacks below, and any lookup error leaves them empty.
        String bmsAppName = "";
        String version = "";
        try {
            PackageManager pm = ActivityHelper.getAppContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            if(info.metaData!=null) {
                if(info.metaData.containsKey("BMS_CONFIG_APP_NAME")){
                    bmsAppName = info.metaData.getString("BMS_CONFIG_APP_NAME", "");
                    version = info.metaData.getString("BMS_CONFIG_VERSION", "");
                }
            }
        } catch (Exception e) {

        }
        if(TextUtils.isEmpty(bmsAppName)) {
            String configJson = readUnionConfigJson();
            if(!TextUtils.isEmpty(configJson)) {
                try {
                    // getString throws when the key is missing, which leaves the name empty.
                    bmsAppName = new JSONObject(configJson).getString("bmsAppName");
                } catch (JSONException e) {

                }
            }
        }
        if(TextUtils.isEmpty(version)) {
            try {
                PackageManager pm = ActivityHelper.getAppContext().getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(ActivityHelper.getAppContext().getPackageName(), 0);
                // Falls back to the package's versionName.
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        if(!TextUtils.isEmpty(bmsAppName) && !TextUtils.isEmpty(version)) {
            RequestParams.Builder requestBuilder = new RequestParams.Builder(RequestParams.RequestType.POST)
                    .url("https://api.example/common/config/v2/info")
                    .addParams("version", version)
                    .addParams("app_name", bmsAppName);
            Result result = new Result<BmsConfig>(false) {

                @Override
                public void onSuccess(SuccessResponse<BmsConfig> response) {
                    // Each flag is inverted, so a server value of 1 gives 0 and any other value
                    // gives 1. For example, rnAuth 0 sets realNameAuth true and realNameAuthOpen
                    // 1, while rnAuth 1 gives false and 0. fromServer is set only on this path.
                    setRealNameAuth(response.data.rnAuth == 0);
                    config.realNameAuthOpen = response.data.rnAuth==1?0:1;
                    config.apiAuth = response.data.rnAuthApi==1?0:1;
                    config.skipAuth = response.data.rnNoAuthBtn==1?0:1;
                    config.fromServer = 1;
                    notifyCallback();
                }

                @Override
                public void onFail(FailResponse<BmsConfig> response) {
                    // On failure real-name auth is switched on and API auth and skip are turned
                    // off. fromServer keeps its earlier value.
                    setRealNameAuth(true);
                    config.realNameAuthOpen = 1;
                    config.apiAuth = 0;
                    config.skipAuth = 0;

                    notifyCallback();
                }
            };

            try {
                //反射给retryCount赋值
                Class<?> resultClass = Class.forName("com.mellador.httplib.okhttp.Result");
                Field field = resultClass.getDeclaredField("retryCount");
                field.setAccessible(true);
                field.set(result,3);
            } catch (Exception e) {
                e.printStackTrace();
            }

            RequestParams requestParams = requestBuilder.build();
            result.setRequestParams(requestParams);
            requestParams.buildCall()
                    .connTimeOut(5000L)
                    .writeTimeOut(5000L)
                    .readTimeOut(5000L)
                    .execute(result);
        } else {
            // Without both a name and a version no request is made. The REAL_NAME_AUTH meta-data,
            // if present, decides the flag, the config fields stay as they were, and this half
            // counts as done.
            try{
                PackageManager pm = ActivityHelper.getAppContext().getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    if (info.metaData.containsKey("REAL_NAME_AUTH")) {
                        boolean enabled = info.metaData.getBoolean("REAL_NAME_AUTH", false);
                        setRealNameAuth(enabled);
                    }
                }
            }catch (Exception ignored){}
            notifyCallback();
        }
    }

    public String getUnionAppId () {
        try {
            Context context = ActivityHelper.getAppContext();
            // With no app context there is no way to read meta-data or assets, so the empty string
            // is returned.
            if(context==null) return "";
            PackageManager pm = ActivityHelper.getAppContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            if(info!=null && info.metaData!=null) {
                String unionAppId = info.metaData.getString("UNION_APP_ID");
                if(!TextUtils.isEmpty(unionAppId)) {
                    return unionAppId;
                }
            }
            // Falls back to the asset file when the meta-data has no id. A missing unionSdkAppId
            // key throws JSONException, which is caught, so the result is also the empty string.
            String configJson = readUnionConfigJson();
            if(!TextUtils.isEmpty(configJson)) {
                String unionSdkAppId = new JSONObject(configJson).getString("unionSdkAppId");
                if(!TextUtils.isEmpty(unionSdkAppId)) {
                    return unionSdkAppId;
                } else {
                    return "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public String readUnionConfigJson () {
        String result = "";
        try {
            // Any failure, including a missing UnionConfig.json asset, leaves the result as the
            // empty string. Callers treat that as no file.
            InputStream inputStream = ActivityHelper.getAppContext().getAssets().open("UnionConfig.json");
            result = ActivityHelper.readStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable ignored) {
        }
        return result;
    }
}
