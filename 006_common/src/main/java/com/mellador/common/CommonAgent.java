package com.mellador.common;

import android.app.Activity;
import android.content.Context;

import com.mellador.common.utils.AppUtils;

import java.lang.reflect.Method;

/**
 * 适用于非标准化使用方式的SDK初始化
 * 需在Activity的各生命周期中手动调用对应方法
 */
public class CommonAgent {
    private CommonAgent() {

    }

    /**
     * The holder class delays creating the singleton until getInstance() is first called.
     */
    private static final class InstanceHolder {
        private static final CommonAgent instance = new CommonAgent();
    }

    public static CommonAgent getInstance() {
        return InstanceHolder.instance;
    }

    private SdkLifecycleCallbacks callbacks;

    /**
     * Only the first call builds the callbacks; every call then forwards onActivityCreated. The
     * activity supplies the app context only when nothing has set one yet.
     */
    public void onCreate(Activity activity) {
        if (null == callbacks) {
            if (AppUtils.getAppContext() == null) {
                AppUtils.setAppContext(activity);
                try {
                    //通过反射为unionsdk设置Context
                    Class since = Class.forName("com.mellador.unionsdk.utils.Utils");
                    Method setContext = since.getMethod("setContext", Context.class);
                    setContext.invoke(null, activity);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            callbacks = new SdkLifecycleCallbacks(activity);
        }
        callbacks.onActivityCreated(activity, null);
    }

    public void onResume(Activity activity) {
        // Calls that arrive before onCreate are ignored, because no callbacks exist yet.
        if (null != callbacks) {
            callbacks.onActivityResumed(activity);
        }
    }

    public void onPause(Activity activity) {
        if (null != callbacks) {
            callbacks.onActivityPaused(activity);
        }
    }

    public void onDestroy(Activity activity) {
        if (null != callbacks) {
            callbacks.onActivityDestroyed(activity);
        }
    }
}
