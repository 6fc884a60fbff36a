/*
 * Loads the real-name authentication and privacy settings at startup and keeps whether real-name
 * auth is enabled in a process-wide singleton. fetchConfig finds an app id, downloads that app's
 * JSON config and parses it into OtherConfig. If there is no id, no cached activity, or the
 * download or parse fails, it uses a default config with privacyOpen set to 1. applyConfig then
 * sets the auth flags, either from a second service queried with the manifest's app name and
 * version, or from a manifest boolean. Each branch of applyConfig passes the config to
 * onConfigLoaded.
 */
package com.mellador.common.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.mellador.common.PlayTimeController;
import com.mellador.common.callback.ConfigCallback;
import com.mellador.common.bean.BmsConfig;
import com.mellador.common.bean.OtherConfig;
import com.mellador.httplib.okhttp.FailResponse;
import com.mellador.httplib.okhttp.OkHttp;
import com.mellador.httplib.okhttp.RequestParams;
import com.mellador.httplib.okhttp.Result;
import com.mellador.httplib.okhttp.SuccessResponse;

import org.json.JSONObject;

public class AuthConfigManager {
    /**
     * The JVM creates the instance only when getInstance first touches this holder class, and
     * class initialization makes that creation thread-safe.
     */
    private static final class InstanceHolder{
        private static final AuthConfigManager instance=new AuthConfigManager();
    }
    public static AuthConfigManager getInstance(){
        return InstanceHolder.instance;
    }
    private AuthConfigManager(){}

    /**
     * Stays false until a branch of applyConfig sets it, so isRealNameAuthEnabled reports false
     * before any fetch completes.
     */
    private boolean realNameAuthEnabled;

    public boolean isRealNameAuthEnabled(){
        return realNameAuthEnabled;
    }

    private void setRealNameAuthEnabled(boolean enabled){
        this.realNameAuthEnabled=enabled;
    }

    public void fetchConfig(final ConfigCallback callback){
        String unionAppId=getUnionAppId();
        // Either condition skips the network and goes straight to applyConfig with the default
        // config.
        if(TextUtils.isEmpty(unionAppId) || ActivityHelper.getCachedActivity()==null){
            OtherConfig config=new OtherConfig();
            config.privacyOpen=1;
            applyConfig(config, callback);
        }else{
            String url="https://sdk-config.example/union_sdk/v1.1/pro/game/common/"+unionAppId+".json";
            RequestParams.Builder builder=new RequestParams.Builder(RequestParams.RequestType.GET).url(url);
            // The body is parsed by hand in onResponse, and onSuccess does nothing here.
            OkHttp.getInstance().executeGet(builder.build(), new Result() {
                @Override
                public void onResponse(String jsonString) {
                    OtherConfig config=null;
                    try{
                        config=new Gson().fromJson(jsonString, OtherConfig.class);
                    }catch (Exception e){
                    }
                    // An empty or unreadable body counts as a failed request.
                    if(config==null){
                        // The fallback ignores its argument, so passing null is harmless and gives
                        // the same default as a network failure.
                        onFail(null);
                        return;
                    }
                    applyConfig(config, callback);
                }

                @Override
                public void onSuccess(SuccessResponse response) {

                }

                @Override
                public void onFail(FailResponse response) {
                    OtherConfig config=new OtherConfig();
                    config.privacyOpen=1;
                    applyConfig(config, callback);
                }
            });
        }
    }

    private void applyConfig(final OtherConfig config, final ConfigCallback callback){
        String appName="";
        String version="";
        try{
            // Version is read only when the app-name key exists. Any exception leaves both values
            // empty, which selects the manifest-flag branch below.
            ApplicationInfo applicationInfo = ActivityHelper.getAppContext().getPackageManager().getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            if(applicationInfo.metaData!=null && applicationInfo.metaData.containsKey("BMS_CONFIG_APP_NAME")){
                appName=applicationInfo.metaData.getString("BMS_CONFIG_APP_NAME", "");
                version=applicationInfo.metaData.getString("BMS_CONFIG_VERSION", "");
            }
        }catch (Exception e){

        }

        if(TextUtils.isEmpty(appName)==false && TextUtils.isEmpty(version)==false){
            RequestParams.Builder builder=new RequestParams.Builder(RequestParams.RequestType.POST).url("https://config-api.example/common/config/v3/info")
                    .addParams("version", version).addParams("app_name", appName);
            OkHttp.getInstance().executePost(builder.build(), new Result<BmsConfig>() {
                @Override
                public void onSuccess(SuccessResponse<BmsConfig> response) {
                    // is_enable picks the primary flags or the Bl-suffixed ones. Each mapping
                    // inverts: a remote 1 becomes a local 0 and any other value becomes 1. For
                    // example, rnAuth 1 gives realNameAuthOpen 0 and disabled auth, while rnAuth 2
                    // gives realNameAuthOpen 1 but still disabled auth, because enabled requires
                    // exactly 0.
                    if(response.data.is_enable==1){
                        setRealNameAuthEnabled(response.data.raw.rnAuth==0);
                        config.realNameAuthOpen=(response.data.raw.rnAuth==1 ? 0 : 1);
                        config.apiAuth=(response.data.raw.rnAuthApi==1 ? 0 : 1);
                        config.skipAuth=(response.data.raw.rnNoAuthBtn==1 ? 0 : 1);

                        callback.onConfigLoaded(config);
                    }else{
                        setRealNameAuthEnabled(response.data.raw.rnAuthBl==0);
                        config.realNameAuthOpen=(response.data.raw.rnAuthBl==1 ? 0 : 1);
                        config.apiAuth=(response.data.raw.rnAuthApiBl==1 ? 0 : 1);
                        config.skipAuth=(response.data.raw.rnNoAuthBtnBl==1 ? 0 : 1);

                        callback.onConfigLoaded(config);
                    }
                }
                @Override
                public void onFail(FailResponse<BmsConfig> response) {
                    // On failure, real-name auth is forced on, with API auth and the skip button
                    // turned off.
                    setRealNameAuthEnabled(true);
                    config.realNameAuthOpen=1;
                    config.apiAuth=0;
                    config.skipAuth=0;
                    callback.onConfigLoaded(config);
                }
            });
        }else{
            // If REAL_NAME_AUTH is absent, the flag keeps whatever value it already had.
            try{
                ApplicationInfo applicationInfo = ActivityHelper.getAppContext().getPackageManager().getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
                if(applicationInfo.metaData!=null && applicationInfo.metaData.containsKey("REAL_NAME_AUTH")){
                    setRealNameAuthEnabled(applicationInfo.metaData.getBoolean("REAL_NAME_AUTH", false));
                }
            }catch (Exception e){

            }
            // The config reaches the callback with only the fields set by fetchConfig.
            callback.onConfigLoaded(config);
        }
    }

    /**
     * A non-empty UNION_APP_ID in the manifest wins over the unionSdkAppId in the bundled asset.
     * JSONObject.getString throws when the key is missing, and that is caught, so every failure
     * returns an empty string.
     */
    public String getUnionAppId()  {
        try {
            if (ActivityHelper.getAppContext() == null) {
                return "";
            }
            ApplicationInfo applicationInfo = ActivityHelper.getAppContext().getPackageManager().getApplicationInfo(ActivityHelper.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                String unionSdkAppId = applicationInfo.metaData.getString("UNION_APP_ID");
                if (!TextUtils.isEmpty(unionSdkAppId)) {
                    return unionSdkAppId;
                }
            }
            String json = readUnionConfigJson();
            if (TextUtils.isEmpty(json)) {
                return "";
            }
            String unionSdkAppId = new JSONObject(json).getString("unionSdkAppId");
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
     * Returns an empty string when the asset cannot be opened or read. The outer catch also covers
     * Throwables that are not Exceptions, returning whatever was read so far.
     */
    public String readUnionConfigJson()  {
        String unionJson = "";
        try {
            try{
                unionJson = ActivityHelper.readStream(ActivityHelper.getAppContext().getAssets().open("UnionConfig.json"));
            }catch (Exception e){
                e.printStackTrace();
            }
        } catch (Throwable throwable) {
            return unionJson;
        }
        return unionJson;
    }
}
