package com.mellador.common;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.mellador.common.utils.ActivityHelper;

import java.lang.reflect.Method;

/**
 * Host application base that sets the shared app context and the reflected Utils context, then
 * registers activity lifecycle tracking.
 */
public class BaseApplication extends MultiDexApplication {

    private String className = BaseApplication.class.getName();
    private static BaseApplication appInstance;

    @Override
    public void onCreate() {
        // Assigned before super.onCreate() so getAppInstance() already returns this while the
        // superclass initializes.
        appInstance = this;
        super.onCreate();
        // 设置全局的 Application
        ActivityHelper.setAppContext(this);
        // 还有 Utils 类
        try {
            // If the Utils class is absent, the error is logged and startup continues.
            Class<?> utilsClass = Class.forName("com.mellador.unionsdk.utils.Utils");
            Method setHostContext = utilsClass.getMethod("setContext", Context.class);
            setHostContext.invoke(null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerLifecycleCallbacks();
    }

    /**
     * 生命周期监听
     */
    protected ActivityLifecycleTracker lifecycleCallbacks;

    protected void registerLifecycleCallbacks() {
        lifecycleCallbacks = new ActivityLifecycleTracker(this);
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public static BaseApplication getAppInstance() {
        return appInstance;
    }
}
