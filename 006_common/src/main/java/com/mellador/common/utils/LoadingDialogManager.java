package com.mellador.common.utils;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Window;

import com.mellador.common.R;

public class LoadingDialogManager {

  public static LoadingDialogManager getInstance() {
    return SingletonHolder.instance;
  }
  private LoadingDialogManager(){}
  private AlertDialog dialog;
  public void show() {
    if (AppContextHolder.getCurrentActivity() == null) {
      return;
    }
    if (null != dialog && dialog.isShowing()) {
      return;
    }
    if (null == dialog) {
      dialog = new AlertDialog.Builder(AppContextHolder.getCurrentActivity()).setView(LayoutInflater.from(AppContextHolder.getCurrentActivity()).inflate(R.layout.utils_loading, null)).create();
      Window window = dialog.getWindow();
      window.setBackgroundDrawable(new ColorDrawable(0));
    }
    dialog.show();
  }
  public void dismiss() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
  private static final class SingletonHolder {
    private static final LoadingDialogManager instance = new LoadingDialogManager();
  }

}
