package com.mellador.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.mellador.common.AuthManager;
import com.mellador.common.CommonSdk;
import com.mellador.common.R;
import com.mellador.common.utils.AppUtils;
import com.mellador.common.utils.LoadingManager;
import com.mellador.common.utils.NetworkMonitor;
import com.mellador.common.utils.NetworkObserver;

import java.lang.reflect.Field;

/**
 * 实名认证dialog
 */
public class AuthDialogActivity extends Activity {
    /**
     * Extra keys shared by the create*Intent factories and onCreate; both sides must use the same
     * names.
     */
    private static final String dialogTypeKey = "DIALOG_TYPE_KEY";
    private static final String dialogTextKey = "DIALOG_TEXT_KEY";
    private static final String authInitSdkKey = "AUTH_INIT_SDK_KEY";
    private static final String tipsDlgTypeKey = "TIPS_DLG_TYPE_AUTH";

    /**
     * Each value's name() is the extra stored under dialogTypeKey and is parsed back with
     * Enum.valueOf, so renaming a constant breaks intents built with the old name.
     */
    public enum DialogType {
        auth,
        tips,
        forbidden,
        networkAlert,
        loading,
    }

    /**
     * initSdk is read back in onCreate with a default of true when the extra is missing.
     */
    public static Intent createAuthIntent(Context context, boolean initSdk) {
        Intent intent = new Intent(context, AuthDialogActivity.class);
        intent.putExtra(dialogTypeKey, DialogType.auth.name());
        intent.putExtra(authInitSdkKey, initSdk);
        return intent;
    }

    /**
     * tipsType is read back with a default of 1 when the extra is missing.
     */
    public static Intent createTipsIntent(Context context, String text, int tipsType) {
        Intent intent = new Intent(context, AuthDialogActivity.class);
        intent.putExtra(dialogTypeKey, DialogType.tips.name());
        intent.putExtra(dialogTextKey, text);
        intent.putExtra(tipsDlgTypeKey, tipsType);
        return intent;
    }

    public static Intent createForbiddenIntent(Context context) {
        Intent intent = new Intent(context, AuthDialogActivity.class);
        intent.putExtra(dialogTypeKey, DialogType.forbidden.name());
        return intent;
    }

    public static Intent createNetworkAlertIntent(Context context) {
        Intent intent = new Intent(context, AuthDialogActivity.class);
        intent.putExtra(dialogTypeKey, DialogType.networkAlert.name());
        return intent;
    }

    public static Intent createLoadingIntent(Context context) {
        Intent intent = new Intent(context, AuthDialogActivity.class);
        intent.putExtra(dialogTypeKey, DialogType.loading.name());
        return intent;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_dlg_activity);

        // Without the type extra the activity only shows the layout and nothing else.
        if (getIntent() != null
                && getIntent().hasExtra(dialogTypeKey)) {
            // A name that matches no constant throws IllegalArgumentException here, outside every
            // try block below.
            DialogType dialogType = Enum.valueOf(DialogType.class,
                    getIntent().getStringExtra(dialogTypeKey));

            switch (dialogType) {
                case auth:
                    try {
                        AuthManager.getInstance().showAuthDialog(this, false, false,
                                getIntent().getBooleanExtra(authInitSdkKey, true));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case tips:
                    try {
                        AuthManager.getInstance().showTipsDialog(this, getIntent().getStringExtra(dialogTextKey),
                                getIntent().getIntExtra(tipsDlgTypeKey, 1));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case forbidden:
                    try {
                        AuthManager.getInstance().showForbiddenDialog(this, true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case networkAlert:
                    try {
                        // Registered before the dialog is shown so onConnected can close it;
                        // onDestroy unregisters it.
                        NetworkMonitor.getInstance().register(this, networkListener);
                        if (dialog == null) {
                            dialog = new AlertDialog.Builder(this, 16974394)
                                    .setMessage("网络异常，为了保证更好的游戏体验，建议您尽快恢复网络")
                                    .setTitle("无法访问网络")
                                    .setCancelable(false)
                                    .setNegativeButton("重试", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Clearing Dialog's mShowing turns the automatic
                                            // dismiss after a button click into a no-op, so the
                                            // dialog stays up while the network is still down.
                                            resetShowingFlag();
                                            if (NetworkMonitor.getInstance().isNetworkAvailable(AuthDialogActivity.this)) {
                                                // mShowing was cleared above, so the dialog has to
                                                // be forced closed before finishing.
                                                forceDismissDialog();
                                                AuthDialogActivity.this.finish();
                                            }
                                        }
                                    }).create();
                            dialog.setCanceledOnTouchOutside(false);
                        }
                        dialog.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case loading:
                    LoadingManager.getInstance().showLoading(false, this);
                    break;

                default: break;
            }
        }
    }

    /**
     * On reconnect the alert and this activity close, then the SDK is initialised again against
     * whichever activity AppUtils reports as current, if any.
     */
    private NetworkObserver.NetworkCallback networkListener = new NetworkObserver.NetworkCallback() {
        @Override
        public void onConnected() {
            forceDismissDialog();
            AuthDialogActivity.this.finish();

            if (AppUtils.getCurrentActivity() != null) {
                CommonSdk.getInstance().initSdk(AppUtils.getCurrentActivity());
            }
        }

        @Override
        public void onDisconnected() {

        }
    };

    /**
     * AlertDialog's superclass Dialog declares mShowing, and dismiss does nothing while it is
     * false. Setting it to true first makes dismiss run even after resetShowingFlag. If reflection
     * fails, dismiss is still called.
     */
    private void forceDismissDialog() {
        if (dialog == null) {
            return;
        }
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception e) {

        }

        dialog.dismiss();
    }

    /**
     * 修改private boolean mShowing参数
     */
    private void resetShowingFlag() {
        if (dialog == null) {
            return;
        }
        try {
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
        // Exceptions are ignored so a listener that never registered (any type other than
        // networkAlert) does not break teardown.
        try {
            NetworkMonitor.getInstance().unregister(this, networkListener);
        } catch (Exception e) {

        }
    }

    private AlertDialog dialog;
}
