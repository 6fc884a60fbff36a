package com.mellador.common.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellador.common.AntiAddictionManager;
import com.mellador.common.R;
import com.mellador.common.WonderSdkLauncher;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.LoadingDialogManager;
import com.mellador.common.utils.NetworkMonitor;
import com.mellador.common.utils.NetworkObserver;

import java.lang.reflect.Field;

/**
 * One host activity for several SDK dialogs. The DialogType name stored under dialogTypeKey picks
 * which dialog onCreate shows, so build intents with the create*Intent factories.
 */
public class AuthDialogActivity extends BaseActivity {

    private static final String dialogTypeKey = "DIALOG_TYPE_KEY";
    private static final String dialogTextKey = "DIALOG_TEXT_KEY";
    private static final String authInitSdkKey = "AUTH_INIT_SDK_KEY";
    private static final String tipsDlgTypeKey = "TIPS_DLG_TYPE_AUTH";

    public DialogType getDialogType() {
        return dialogType;
    }

    public enum DialogType {
        auth,
        tips,
        forbidden,
        networkAlert,
        loading
    }

    private DialogType dialogType;

    /**
     * initSdk is read back in onCreate, and defaults to true when the extra is absent.
     */
    public static Intent createAuthIntent(Context context, boolean initSdk) {
        Intent intent = new Intent(context, AuthDialogActivity.class);
        intent.putExtra(dialogTypeKey, DialogType.auth.name());
        intent.putExtra(authInitSdkKey, initSdk);
        return intent;
    }

    /**
     * type is read back in onCreate, and defaults to 1 when the extra is absent.
     */
    public static Intent createTipsIntent(Context context, String msg, int type) {
        Intent intent = new Intent(context, AuthDialogActivity.class);
        intent.putExtra(dialogTypeKey, DialogType.tips.name());
        intent.putExtra(dialogTextKey, msg);
        intent.putExtra(tipsDlgTypeKey, type);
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

    private AlertDialog dialog;
    /**
     * When connectivity returns, this closes the alert and this activity, then restarts the
     * launcher only if a host activity is cached.
     */
    private NetworkObserver.NetworkListener networkCallback = new NetworkObserver.NetworkListener() {
        @Override
        public void onConnected() {
            forceDismiss();
            finish();
            if (ActivityHelper.getCachedActivity() != null) {
                WonderSdkLauncher.getInstance().start();
            }
        }

        @Override
        public void onDisconnected() {
        }
    };

    /**
     * Marks the dialog as showing via reflection so that dismiss() really runs.
     */
    private void forceDismiss() {
        if (dialog == null) {
            return;
        }
        try {
            // mShowing is looked up on the direct superclass of the dialog's runtime class. Any
            // lookup failure is ignored and dismiss() still runs.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception e) {
        }
        dialog.dismiss();
    }

    /**
     * Marks the dialog as not showing so that a button click does not close it.
     */
    private void markDialogNotShowing() {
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
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dlg_activity);
        if (getIntent() == null) {
            return;
        }
        if (getIntent().hasExtra(dialogTypeKey)) {
            String typeName = getIntent().getStringExtra(dialogTypeKey);
            // Enum.valueOf needs the exact constant name. The factories store DialogType.name(),
            // so the two must stay in step.
            DialogType dialogType = Enum.valueOf(DialogType.class, typeName);
            this.dialogType = dialogType;
        }
        // Each branch catches its own exceptions, so a failing dialog leaves this activity open
        // showing only its layout.
        switch (dialogType) {
            case auth: {
                try {
                    AntiAddictionManager.getInstance().showAuthDialog(this, getIntent().getBooleanExtra(authInitSdkKey, true));
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case tips: {
                try {
                    AntiAddictionManager.getInstance().showTimeLimitDialog(this, getIntent().getStringExtra(dialogTextKey), getIntent().getIntExtra(tipsDlgTypeKey, 1));
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case forbidden: {
                try {
                    AntiAddictionManager.getInstance().showTimeWarningDialog(this,true,false);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case networkAlert: {
                try {
                    // This is registered before the dialog shows and removed in onDestroy. The
                    // same networkCallback instance must be used for both calls.
                    NetworkMonitor.getInstance().addListener(this, networkCallback);
                    // An existing dialog is reused rather than built a second time.
                    if (dialog == null) {
                        // The dialog is not cancelable and ignores outside touches, so only a
                        // successful retry or a reconnect closes it.
                        dialog = new AlertDialog.Builder(this,16974394).setMessage("网络异常，为了保证更好的游戏体验，建议您尽快恢复网络").setTitle("无法访问网络").setCancelable(false).setNegativeButton("重试", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This must be the first call in the click, so the dialog's own
                                // dismissal after the button handler finds it not showing and
                                // leaves it up.
                                markDialogNotShowing();
                                // Retry closes the dialog only when online. Otherwise it stays up
                                // for another try.
                                if (NetworkMonitor.getInstance().isOnline(AuthDialogActivity.this)) {
                                    forceDismiss();
                                    finish();
                                }

                            }
                        }).create();
                        dialog.setCanceledOnTouchOutside(false);
                    }
                    dialog.show();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case loading: {
                LoadingDialogManager.getInstance().show(false,this);
                break;
            }
        }


    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Failures are ignored here. For types other than networkAlert the listener was never
        // added.
        try {
            NetworkMonitor.getInstance().removeListener(this, networkCallback);
        } catch (Exception e) {
        }
    }
}
