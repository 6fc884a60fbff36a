/*
 * Forwards an activity's create, resume, pause and destroy calls to one ActivityLifecycleTracker
 * held by a process-wide singleton. onCreate must run first because it builds the tracker; until
 * then the other three calls do nothing. On the first onCreate, if no app context is stored yet,
 * it stores the activity and also passes it by reflection to a Utils class found by name.
 */
package com.mellador.common;

import android.app.Activity;
import android.content.Context;

import com.mellador.common.utils.ActivityHelper;

import java.lang.reflect.Method;

public class CommonAgent {

    private ActivityLifecycleTracker lifecycleHandler;

    private CommonAgent() {
    }

    public static CommonAgent getInstance() {
        return CommonAgentHolder.agentInstance;
    }

    /**
     * The holder class loads only on the first getInstance call, so class initialization creates
     * the single agent lazily and only once.
     */
    private static final class CommonAgentHolder {
        private static final CommonAgent agentInstance = new CommonAgent();
    }

    public void onCreate(Activity activity) {
        if (lifecycleHandler == null) {
            if (ActivityHelper.getAppContext() == null) {
                ActivityHelper.setAppContext(activity);
                // 还有 Utils 类
                try {
                    Class<?> utilsClass = Class.forName("com.mellador.unionsdk.utils.Utils");
                    Method setHostContext = utilsClass.getMethod("setContext", Context.class);
                    setHostContext.invoke(null, activity);
                } catch (Exception e) {
                    // If the Utils class or its setContext method is missing, the error is printed
                    // and the tracker is still created.
                    e.printStackTrace();
                }
            }
            // Created once, on the first onCreate; later calls reuse it. It keeps the application
            // context, not the activity, which may be destroyed long before the agent.
            lifecycleHandler = new ActivityLifecycleTracker(activity.getApplicationContext());
        }
        // Runs on every onCreate, including the first, and passes a null saved state.
        lifecycleHandler.onActivityCreated(activity, null);
    }

    public void onResume(Activity activity) {
        if (lifecycleHandler != null) {
            lifecycleHandler.onActivityResumed(activity);
        }
    }

    public void onPause(Activity activity) {
        if (lifecycleHandler != null) {
            lifecycleHandler.onActivityPaused(activity);
        }
    }

    public void onDestroy(Activity activity) {
        if (lifecycleHandler != null) {
            lifecycleHandler.onActivityDestroyed(activity);
        }
    }

}
