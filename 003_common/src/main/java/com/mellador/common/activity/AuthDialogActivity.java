package com.mellador.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.mellador.common.CommonSdk;
import com.mellador.common.R;
import com.mellador.common.AuthFlowManager;
import com.mellador.common.utils.NetworkObserver;
import com.mellador.common.utils.NetworkMonitor;
import com.mellador.common.utils.AppUtils;

import java.lang.reflect.Field;

/**
 * Host activity for the SDK's dialogs. The static factories below set the dialog type as an extra,
 * and onCreate picks the dialog from that extra.
 */
public class AuthDialogActivity extends Activity {

    public enum DialogType{
        auth,
        tips,
        forbidden,
        networkAlert
    }


    private final static String dialogTypeKey = "DIALOG_TYPE_KEY";
    private final static String dialogTextKey = "DIALOG_TEXT_KEY";
    private final static String authInitSdkKey = "AUTH_INIT_SDK_KEY";
    private final static String tipsDialogTypeKey="TIPS_DLG_TYPE_AUTH";

    public static Intent createAuthIntent(Context context, boolean initSdk){
        Intent intent=new Intent(context, AuthDialogActivity.class);
        intent.putExtra(dialogTypeKey, DialogType.auth.name());
        intent.putExtra(authInitSdkKey, initSdk);
        return intent;
    }


    public static Intent createTipsIntent(Context context, String text, int type){
        Intent intent=new Intent(context, AuthDialogActivity.class);
        intent.putExtra(dialogTypeKey, DialogType.tips.name());
        intent.putExtra(dialogTextKey, text);
        intent.putExtra(tipsDialogTypeKey, type);
        return intent;
    }

    public static Intent createForbiddenIntent(Context context){
        Intent intent=new Intent(context, AuthDialogActivity.class);
        intent.putExtra(dialogTypeKey, DialogType.forbidden.name());
        return intent;
    }

    public static Intent createNetworkAlertIntent(Context context){
        Intent intent = new Intent(context, AuthDialogActivity.class);
        intent.putExtra(dialogTypeKey, DialogType.networkAlert.name());
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dlg_activity);

        // Without the type extra, only the content view is shown and no dialog opens.
        if(getIntent()==null || getIntent().hasExtra(dialogTypeKey)==false){
            return;
        }

        // The extra must be a DialogType name(). Any other string makes valueOf throw here,
        // outside the try blocks below.
        switch (DialogType.valueOf(getIntent().getStringExtra(dialogTypeKey))){
            case auth:
                try{
                    // If the extra is absent, initSdk defaults to true.
                    AuthFlowManager.getInstance().showAuthDialog(this, false, false, getIntent().getBooleanExtra(authInitSdkKey, true));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case tips:
                try{
                    // If the extra is absent, the tips type defaults to 1.
                    AuthFlowManager.getInstance().showTipsDialog(this, getIntent().getStringExtra(dialogTextKey), getIntent().getIntExtra(tipsDialogTypeKey,1));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case forbidden:
                try{
                    AuthFlowManager.getInstance().showForbiddenDialog(this, true, false);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case networkAlert:
                try{
                    // The listener is registered before the dialog exists. On reconnect it closes
                    // the dialog and this activity, then runs initSdk on whatever activity is on
                    // top at that moment.
                    NetworkMonitor.getInstance().register(this, new NetworkObserver.NetworkListener() {
                        @Override
                        public void onConnected() {
                            if(dialog!=null && dialog.isShowing()){
                                dialog.dismiss();
                            }
                            finish();
                            if(AppUtils.getTopActivity()!=null){
                                CommonSdk.getInstance().initSdk(AppUtils.getTopActivity());
                            }
                        }

                        @Override
                        public void onDisconnected() {
                        }
                    });

                    // Built once per activity instance. The field keeps it so the reconnect
                    // listener and the retry button can dismiss the same dialog.
                    if(dialog==null){
                        dialog=new AlertDialog.Builder(this, 16974394)
                                .setMessage("\u7f51\u7edc\u5f02\u5e38\uff0c\u4e3a\u4e86\u4fdd\u8bc1\u66f4\u597d\u7684\u6e38\u620f\u4f53\u9a8c\uff0c\u5efa\u8bae\u60a8\u5c3d\u5feb\u6062\u590d\u7f51\u7edc")
                                .setTitle("\u65e0\u6cd5\u8bbf\u95ee\u7f51\u7edc")
                                .setCancelable(false)
                                .setNegativeButton("\u91cd\u8bd5", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The flag is cleared first so the click leaves the dialog
                                        // open while offline. It is only closed, through
                                        // forceDismissDialog, once the network is back.
                                        clearShowingFlag();
                                        if(NetworkMonitor.getInstance().isNetworkAvailable(AuthDialogActivity.this)){
                                            forceDismissDialog();
                                            finish();
                                        }
                                    }
                                })
                                .create();
                        // With both cancel paths disabled, the dialog closes only on a retry that
                        // finds a network or on a reconnect.
                        dialog.setCanceledOnTouchOutside(false);
                    }

                    dialog.show();
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }
    }

    // Restores the dialog's "mShowing" flag so that dismiss() really closes it.
    private void forceDismissDialog(){
        if(dialog==null) return;

        try{
            // The field is looked up on the superclass of the dialog's runtime class. If the
            // lookup fails, the error is ignored and dismiss() still runs.
            Field field=dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        }catch (Exception e){

        }
        dialog.dismiss();
    }

    // Clears the dialog's "mShowing" flag so the button click does not close it.
    private void clearShowingFlag(){
        if(dialog==null) return;

        try{
            // If this reflection fails, the flag stays set and the click closes the dialog as
            // usual.
            Field field=dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Runs for every dialog type, including those that never registered. Any failure is
            // ignored.
            NetworkMonitor.getInstance().unregister(this);
        }catch (Exception e){

        }
    }

    private AlertDialog dialog;
}
