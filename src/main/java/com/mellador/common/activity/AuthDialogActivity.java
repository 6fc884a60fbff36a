/*
 * Hosts one of five dialogs, chosen by a type name carried in the launching Intent. The static
 * factories write that type and its extras, and onCreate reads the type back. It then hands off to
 * PlayTimeController or LoadingDialogManager, or builds its own network alert. The alert stays
 * open until the network returns, either through the NetworkMonitor listener added in onCreate and
 * removed in onDestroy, or through a retry tap that finds the network available. Reflection on the
 * dialog's showing flag keeps the retry button from closing the alert and lets it be closed later.
 */
package com.mellador.common.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellador.common.PlayTimeController;
import com.mellador.common.WonderSdkLauncher;
import com.mellador.common.R;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.LoadingDialogManager;
import com.mellador.common.utils.NetworkMonitor;
import com.mellador.common.utils.NetworkObserver;

import java.lang.reflect.Field;

/**
 * Description:弹窗宿主activity，集成了认证dialog、忠告dialog、禁止dialog、网络异常dialog和loading dialog，
 * 通过dialogType区分类型
 */
public class AuthDialogActivity extends BaseActivity {

    /**
     * Constant names travel as strings through name() in the factories and valueOf() in onCreate,
     * so renaming a constant changes the extra value that onCreate must parse.
     */
    public static enum DialogType {
        auth,
        tips,
        forbidden,
        networkAlert,
        loading,
    }

    /**
     * Extra keys shared by the factories and onCreate; every factory writes the type key, and only
     * the auth and tips factories add further extras.
     */
    private static final String DIALOG_TYPE_EXTRA = "DIALOG_TYPE_KEY";
    private static final String DIALOG_TEXT_EXTRA = "DIALOG_TEXT_KEY";
    private static final String AUTH_INIT_EXTRA = "AUTH_INIT_SDK_KEY";
    private static final String TIPS_TYPE_EXTRA = "TIPS_DLG_TYPE_AUTH";

    /**
     * 认证窗对应intent
     *
     * @param usingAuthInit 是否初始化认证sdk
     */
    public static Intent newAuthIntent(Context ctx, boolean usingAuthInit) {
        Intent intent = new Intent(ctx, AuthDialogActivity.class);
        intent.putExtra(DIALOG_TYPE_EXTRA, DialogType.auth.name());
        intent.putExtra(AUTH_INIT_EXTRA, usingAuthInit);
        return intent;
    }

    /**
     * 忠告窗对应intent
     *
     * @param content 忠告文字
     * @param type    忠告窗类型
     */
    public static Intent newTipsIntent(Context ctx, String content, int type) {
        Intent intent = new Intent(ctx, AuthDialogActivity.class);
        intent.putExtra(DIALOG_TYPE_EXTRA, DialogType.tips.name());
        intent.putExtra(DIALOG_TEXT_EXTRA, content);
        intent.putExtra(TIPS_TYPE_EXTRA, type);
        return intent;
    }

    /**
     * 禁止窗对应intent
     */
    public static Intent newForbiddenIntent(Context ctx) {
        Intent intent = new Intent(ctx, AuthDialogActivity.class);
        intent.putExtra(DIALOG_TYPE_EXTRA, DialogType.forbidden.name());
        return intent;
    }

    /**
     * 网络异常提示窗对应intent
     */
    public static Intent newNetworkAlertIntent(Context ctx) {
        Intent intent = new Intent(ctx, AuthDialogActivity.class);
        intent.putExtra(DIALOG_TYPE_EXTRA, DialogType.networkAlert.name());
        return intent;
    }

    /**
     * 加载提示窗对应intent
     */
    public static Intent newLoadingIntent(Context ctx) {
        Intent intent = new Intent(ctx, AuthDialogActivity.class);
        intent.putExtra(DIALOG_TYPE_EXTRA, DialogType.loading.name());
        return intent;
    }

    /**
     * Set in onCreate from the Intent; LoadingDialogManager reads it through the getter to decide
     * whether dismissing the loading dialog also finishes this activity.
     */
    private DialogType dialogType;

    public DialogType getDialogType() {
        return dialogType;
    }

    /**
     * Only the network alert assigns this field; for other types it stays null, so
     * forceDismissDialog and resetShowingFlag return without effect.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dlg_activity);
        // With no Intent nothing is shown and the activity stays with just its layout.
        if (getIntent() == null) {
            return;
        }
        if (getIntent().hasExtra(DIALOG_TYPE_EXTRA)) {
            // valueOf throws IllegalArgumentException for a string that is not a DialogType
            // constant name; the factories always write a valid name.
            dialogType = DialogType.valueOf(getIntent().getStringExtra(DIALOG_TYPE_EXTRA));
        }
        switch (dialogType) {
            case auth:
                try {
                    // The last argument is whether to initialise the auth SDK, defaulting to true
                    // when the extra is absent; exceptions are only printed, leaving the activity
                    // open.
                    PlayTimeController.getInstance().showAuthDialog(this, false, false, getIntent().getBooleanExtra(AUTH_INIT_EXTRA, true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case tips:
                try {
                    // The tips type defaults to 1 when the Intent omits it.
                    PlayTimeController.getInstance().showTimeLimitDialog(this, getIntent().getStringExtra(DIALOG_TEXT_EXTRA),
                            getIntent().getIntExtra(TIPS_TYPE_EXTRA, 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case forbidden:
                try {
                    PlayTimeController.getInstance().showLimitDialog(this, true, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case networkAlert:
                try {
                    // Registered before the alert is shown so that reconnection can close it; the
                    // matching removal is in onDestroy.
                    NetworkMonitor.getInstance().addObserver(this, networkListener);
                    if (dialog == null) {
                        // Neither cancelable nor closable by an outside touch, so only the retry
                        // button or reconnection removes the alert.
                        dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                                .setMessage("网络异常，为了保证更好的游戏体验，建议您尽快恢复网络")
                                .setTitle("无法访问网络")
                                .setCancelable(false)
                                .setNegativeButton("重试", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clears the showing flag before the framework's automatic
                                        // dismiss after a button click, so the alert stays up
                                        // while the network is still down; if the network is back,
                                        // forceDismissDialog sets the flag again so its dismiss
                                        // takes effect.
                                        resetShowingFlag();
                                        //重试时检查网络连接，已恢复则关闭弹窗并结束该activity
                                        if (NetworkMonitor.getInstance().isNetworkAvailable(AuthDialogActivity.this)) {
                                            forceDismissDialog();
                                            AuthDialogActivity.this.finish();
                                        }
                                    }
                                })
                                .create();
                        dialog.setCanceledOnTouchOutside(false);
                    }
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case loading:
                // Passing this activity as host means the dialog's dismiss listener finishes it,
                // because dialogType is loading here.
                LoadingDialogManager.getInstance().showLoadingIn(false, this);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 网络状态监听
     */
    private NetworkObserver.NetworkListener networkListener = new NetworkObserver.NetworkListener() {
        @Override
        public void onConnected() {
            //网络恢复后关闭弹窗并结束本窗口
            forceDismissDialog();
            AuthDialogActivity.this.finish();
            // start runs only while ActivityHelper still reports a current activity after this one
            // finishes.
            if (ActivityHelper.getCurrentActivity() != null) {
                WonderSdkLauncher.getInstance().start();
            }
        }

        @Override
        public void onDisconnected() {

        }
    };

    /**
     * 将mShowing恢复为true，确保dismiss生效
     */
    private void forceDismissDialog() {
        if (dialog == null) {
            return;
        }
        try {
            // getSuperclass steps from AlertDialog up to the class that declares mShowing; if the
            // lookup fails the exception is swallowed and dismiss still runs with the flag
            // unchanged.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception e) {

        }
        dialog.dismiss();
    }

    /**
     * 将mShowing置为false，使按钮点击后的自动关闭不生效，弹窗保持显示
     */
    private void resetShowingFlag() {
        if (dialog == null) {
            return;
        }
        try {
            // Same lookup as forceDismissDialog, but setting false; on failure the button's
            // automatic dismiss will close the alert.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Runs for every dialog type, including those that never registered the listener; any
            // exception is ignored.
            NetworkMonitor.getInstance().removeObserver(this, networkListener);
        } catch (Exception e) {
        }
    }
}
