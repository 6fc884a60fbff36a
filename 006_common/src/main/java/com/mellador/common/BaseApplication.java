package com.mellador.common;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.mellador.common.utils.AppUtils;

import java.lang.reflect.Method;

/**
 * Application base that publishes itself as a static instance and attaches the SDK lifecycle
 * callbacks.
 */
public class BaseApplication extends MultiDexApplication {
    private static BaseApplication instance;
    public static BaseApplication getInstance(){
        return instance;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so getInstance() already returns this for anything that runs
        // inside it.
        instance = this;
        super.onCreate();
        AppUtils.setAppContext(this);
        // Reached by reflection so startup continues when the union SDK class is absent.
        try {
            //通过反射为unionsdk设置Context
            Class since = Class.forName("com.mellador.unionsdk.utils.Utils");
            Method setContext = since.getMethod("setContext", Context.class);
            setContext.invoke(null, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        registerLifecycleCallbacks();
    }

    protected void registerLifecycleCallbacks() {
        this.registerActivityLifecycleCallbacks(new SdkLifecycleCallbacks(this));
    }

    private String className = BaseApplication.class.getName();
}
