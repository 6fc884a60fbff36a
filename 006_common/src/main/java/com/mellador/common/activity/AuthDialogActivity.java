package com.mellador.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.mellador.common.PlayTimeController;
import com.mellador.common.R;

/**
 * Hosts PlayTimeController dialogs. The create*Intent factories set the extras that onCreate reads
 * to choose which dialog to show.
 */
public class AuthDialogActivity extends Activity {
    public enum DialogType {
        auth,
        tips,
        forbidden,
    }

    private static final String EXTRA_DIALOG_TYPE = "DIALOG_TYPE_KEY";
    private static final String EXTRA_DIALOG_TEXT = "DIALOG_TEXT_KEY";
    private static final String EXTRA_AUTH_INIT_SDK = "AUTH_INIT_SDK_KEY";
    private static final String EXTRA_TIPS_DLG_TYPE = "TIPS_DLG_TYPE_AUTH";

    public static Intent createAuthIntent(Context context, boolean initSdk) {
        Intent intent = new Intent(context, AuthDialogActivity.class);
        // Stored as the enum constant's name and parsed back with DialogType.valueOf, so renaming
        // a constant changes the string that onCreate expects.
        intent.putExtra(EXTRA_DIALOG_TYPE, DialogType.auth.name());
        intent.putExtra(EXTRA_AUTH_INIT_SDK, initSdk);
        return intent;
    }

    public static Intent createTipsIntent(Context context, String text, int tipsDlgType) {
        Intent intent = new Intent(context, AuthDialogActivity.class);
        intent.putExtra(EXTRA_DIALOG_TYPE, DialogType.tips.name());
        intent.putExtra(EXTRA_DIALOG_TEXT, text);
        intent.putExtra(EXTRA_TIPS_DLG_TYPE, tipsDlgType);
        return intent;
    }

    public static Intent createForbiddenIntent(Context context) {
        Intent intent = new Intent(context, AuthDialogActivity.class);
        intent.putExtra(EXTRA_DIALOG_TYPE, DialogType.forbidden.name());
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dlg_activity);
        // Without a type extra, only the layout is shown.
        if (null != getIntent() && getIntent().hasExtra(EXTRA_DIALOG_TYPE)) {
            String dialogTypeString = getIntent().getStringExtra(EXTRA_DIALOG_TYPE);
            // A null or unknown name makes valueOf throw, and this call sits outside the per-case
            // try blocks.
            DialogType dialogType = DialogType.valueOf(dialogTypeString);
            switch (dialogType) {
                case auth: {
                    try {
                        // An intent missing the flag defaults to true, so the SDK is initialized.
                        PlayTimeController.getInstance().showAuthDialog(
                                this,false,false,getIntent().getBooleanExtra(EXTRA_AUTH_INIT_SDK,true));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case tips: {
                    try {
                        String text = getIntent().getStringExtra(EXTRA_DIALOG_TEXT);
                        // The tips dialog type defaults to 1 when the extra is absent.
                        int tipsDlgType = getIntent().getIntExtra(EXTRA_TIPS_DLG_TYPE, 1);
                        PlayTimeController.getInstance().showTimeLimitDialog(this, text, tipsDlgType);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case forbidden: {
                    try {
                        PlayTimeController.getInstance().showLimitDialog(this, true, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
            }
        }
    }
}
