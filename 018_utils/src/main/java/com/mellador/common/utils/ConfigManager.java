package com.mellador.common.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.mellador.common.AuthManager;
import com.mellador.common.CommonSdk;
import com.mellador.common.bean.BmsConfig;
import com.mellador.common.bean.OtherConfig;
import com.mellador.common.callback.ConfigCallback;
import com.mellador.httplib.okhttp.FailResponse;
import com.mellador.httplib.okhttp.OkHttp;
import com.mellador.httplib.okhttp.RequestParams;
import com.mellador.httplib.okhttp.Result;
import com.mellador.httplib.okhttp.SuccessResponse;

import java.io.InputStream;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ConfigManager {

    /**
     * The holder idiom creates the instance on the first getInstance call, and JVM class
     * initialization runs it once.
     */
    private static final class InstanceHolder {
        private static final ConfigManager instance = new ConfigManager();
    }

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return ConfigManager.InstanceHolder.instance;
    }

    private boolean realNameAuth = false;
    public boolean getRealNameAuth(){
        return realNameAuth;
    }
    private void setRealNameAuth(boolean realNameAuth) {
        this.realNameAuth = realNameAuth;
    }

    public void requestConfig(ConfigCallback callback) {
        final String unionAppId = getUnionAppId();
        // With no app id or no auth context, the network fetch is skipped. Auth resolution still
        // runs on a default config with privacyOpen set to 1.
        if (TextUtils.isEmpty(unionAppId) || AuthManager.getInstance().getContext() == null) {
            OtherConfig config = new OtherConfig();
            config.privacyOpen = 1;
            resolveAuthConfig(config, callback);
            return;
        }
        String url = "https://cdn.example/union_sdk/v1.1/pro/game/common/" + unionAppId + ".json";
        RequestParams.Builder builder = new RequestParams.Builder(RequestParams.RequestType.GET).url(url);
        OkHttp.getInstance().executeGet(builder.build(), new Result() {
            @Override
            public void onSuccess(SuccessResponse successResponse) {

            }

            @Override
            public void onResponse(String response) {
                // The raw body is parsed here, and the stat event records the app id under "tab1".
                OtherConfig otherConfig = new Gson().fromJson(response, OtherConfig.class);
                LinkedHashMap<String,String> args = new LinkedHashMap<>();
                args.put("tab1",unionAppId);
                CommonSdk.getInstance().bmsStatEvent("ad_appid", "获取下发配置-广告AppID",args);
                ConfigManager.this.resolveAuthConfig(otherConfig, callback);
            }

            @Override
            public void onFail(FailResponse failResponse) {
                // A failed fetch falls back to the same default config used when there is no app
                // id.
                OtherConfig config = new OtherConfig();
                config.privacyOpen = 1;
                ConfigManager.this.resolveAuthConfig(config, callback);
            }
        });
    }

    /**
     * Every branch ends in exactly one onConfigLoaded call on the given config object.
     */
    private void resolveAuthConfig(OtherConfig config, ConfigCallback callback) {
        String appName = "";
        String version ="";
        try {
            ApplicationInfo applicationInfo = AppUtils.getContext().getPackageManager().getApplicationInfo(AppUtils.getContext().getPackageName(), PackageManager.GET_META_DATA);
            if(applicationInfo.metaData != null){
                if (applicationInfo.metaData.containsKey("BMS_CONFIG_APP_NAME")){
                    appName = applicationInfo.metaData.getString("BMS_CONFIG_APP_NAME","");
                    version = applicationInfo.metaData.getString("BMS_CONFIG_VERSION","");
                }
            }
        } catch (Exception e) {
        }
        // The remote request runs only when both metadata values are present. If either is
        // missing, or the metadata read threw, the REAL_NAME_AUTH manifest flag is used instead.
        if(!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(version)){
            RequestParams.Builder builder = new RequestParams.Builder(RequestParams.RequestType.POST)
                    .url("https://api.example/common/config/v2/info")
                    .addParams("version",version)
                    .addParams("app_name",appName);
            OkHttp.getInstance().executePost(builder.build(), new Result<BmsConfig>() {
                @Override
                public void onSuccess(SuccessResponse<BmsConfig> successResponse) {
                    // rnAuth 0 turns the real-name flag on and leaves realNameAuthOpen at 1;
                    // rnAuth 1 turns the flag off and sets realNameAuthOpen to 0. Any other value
                    // is treated like 0.
                    setRealNameAuth(successResponse.data.rnAuth == 0);
                    config.realNameAuthOpen = successResponse.data.rnAuth == 1 ? 0 : 1;
                    // Same inversion as above: a server value of 1 gives 0 here, and any other
                    // value gives 1.
                    config.apiAuth = successResponse.data.rnAuthApi == 1 ? 0 : 1;
                    config.skipAuth = successResponse.data.rnNoAuthBtn == 1 ? 0 : 1;
                    callback.onConfigLoaded(config);
                }
                @Override
                public void onFail(FailResponse<BmsConfig> failResponse) {
                    // If the request fails, real-name auth is turned on, with API auth and the
                    // skip button both set to 0.
                    setRealNameAuth(true);
                    config.realNameAuthOpen = 1;
                    config.apiAuth = 0;
                    config.skipAuth = 0;
                    callback.onConfigLoaded(config);
                }
            });
        }else {
             try {
                 ApplicationInfo applicationInfo = AppUtils.getContext().getPackageManager().getApplicationInfo(AppUtils.getContext().getPackageName(), PackageManager.GET_META_DATA);
                 if(applicationInfo.metaData != null){
                     // If the key is absent, realNameAuth keeps its current value, which starts as
                     // false.
                     if (applicationInfo.metaData.containsKey("REAL_NAME_AUTH")){
                         setRealNameAuth(applicationInfo.metaData.getBoolean("REAL_NAME_AUTH",false));
                     }
                 }
             } catch (Exception e) {
             }
             callback.onConfigLoaded(config);
        }
    }
    /**
     * The manifest UNION_APP_ID wins. The assets file is read only when it is absent or empty. An
     * empty result means no id, including when "unionSdkAppId" is missing, because getString
     * throws.
     */
    private String getUnionAppId(){
        try {
            String unionAppId;
            String configStr;
            if(AppUtils.getContext() == null){
                return "";
            }
            ApplicationInfo applicationInfo = AppUtils.getContext().getPackageManager().getApplicationInfo(AppUtils.getContext().getPackageName(), PackageManager.GET_META_DATA);
            if(applicationInfo != null && applicationInfo.metaData != null) {
                unionAppId = applicationInfo.metaData.getString("UNION_APP_ID");
                if (!TextUtils.isEmpty(unionAppId)) {
                    return unionAppId;
                }
            }
            configStr = readLocalConfig();
            if(TextUtils.isEmpty(configStr)){
                return "";
            }
            JSONObject object = new JSONObject(configStr);
            unionAppId = object.getString("unionSdkAppId");
            if(TextUtils.isEmpty(unionAppId)){
                return "";
            }
            return unionAppId;
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns an empty string when the asset cannot be opened or read.
     */
    public String readLocalConfig()  {
        String str = "";
        try {
            InputStream is = AppUtils.getContext().getAssets().open("UnionConfig.json");
            str = AppUtils.readStream(is);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            return str;
        }
    }
}
