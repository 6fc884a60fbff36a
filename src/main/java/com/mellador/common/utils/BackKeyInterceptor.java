/*
 * Intercepts calls made to a window callback through a dynamic proxy. A back-key press shows a
 * two-button alert instead of reaching the callback, and the activity is finished only from the
 * second button. Every other call, including the back key's release, is forwarded unchanged to the
 * wrapped callback. The activity is held weakly, so the handler alone does not keep it alive.
 */
package com.mellador.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Back键拦截
 * Window.Callback 能够作为InvocationHandler 的目标对象
 */
public class BackKeyInterceptor implements InvocationHandler {

    /**
     * The real callback that receives every call this handler does not consume.
     */
    private Window.Callback callback;
    private WeakReference<Activity> activityRef;

    public BackKeyInterceptor(Activity activity, Window.Callback callback) {
        this.callback = callback;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * proxy 动态生成的代理对象引用
     * method 被拦截方法正在执行的方法引用
     * args 被拦截方法的参数
     * return 拦截方法正在执行的方法返回值
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Calls are matched by method name only, and the argument check keeps parameterless calls
        // away from the cast below.
        if (method.getName().equals("dispatchKeyEvent") && args != null && args.length > 0) {
            KeyEvent event = (KeyEvent) args[0];
            // Only the press is intercepted; the matching ACTION_UP falls through and is forwarded
            // to the callback.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (activityRef != null) {
                    new AlertDialog.Builder(activityRef.get(), android.R.style.Theme_Material_Light_Dialog_Alert)
                            .setMessage("即将退出游戏")
                            .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This listener is the only path here that finishes the
                                    // activity; the other button's listener does nothing and the
                                    // dialog just closes.
                                    activityRef.get().finish();
                                }
                            }).create().show();
                    // Returning true reports the press as consumed, so the wrapped callback never
                    // sees it.
                    return true;
                }
            }

        }
        // Reflective forwarding; an exception thrown by the target arrives wrapped in
        // InvocationTargetException.
        return method.invoke(callback, args);
    }
}
