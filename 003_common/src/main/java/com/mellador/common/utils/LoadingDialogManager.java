package com.mellador.common.utils;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;

import com.mellador.common.R;

/**
 * One loading dialog is shared by all callers. It is bound to the activity on top when first
 * built, and later calls reuse it even after the top activity changes.
 */
public class LoadingDialogManager {
    private static final class LoadingDialogHolder{
        private static final LoadingDialogManager instance=new LoadingDialogManager();
    }
    public static LoadingDialogManager getInstance(){
        return LoadingDialogHolder.instance;
    }
    private LoadingDialogManager(){}

    public void showLoading(boolean cancelable){
        // If no activity is on top, this does nothing.
        if(AppUtils.getTopActivity()==null){
            return;
        }
        if(loadingDialog!=null && loadingDialog.isShowing()){
            return;
        }
        if(loadingDialog==null){
            // cancelable only takes effect on this first build. Later calls ignore it.
            loadingDialog=new AlertDialog.Builder(AppUtils.getTopActivity())
                    .setView(LayoutInflater.from(AppUtils.getTopActivity()).inflate(R.layout.utils_loading, null))
                    .setCancelable(cancelable).create();
            // A fully transparent window background, so only the inflated layout is visible.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        loadingDialog.show();
    }

    public void dismissLoading(){
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
    }

    private AlertDialog loadingDialog;
}
