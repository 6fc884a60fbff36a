/*
 * Receives the identity-check result that PlayTimeController.verifyIdCard posts to the launcher's
 * handler, and first closes the loading dialog shown on submit. A non-empty result is parsed with
 * Gson into AuthResponse. On success it stores the verified flag, id number and name, tells the
 * game, closes the dialog and its activity, and may show the curfew notice. Any other outcome logs
 * a failure and shows a toast.
 */
package com.mellador.common;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellador.common.base.AuthCallback;
import com.mellador.common.bean.AuthResponse;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.EventIds;
import com.mellador.common.utils.LoadingDialogManager;
import com.mellador.common.utils.LogUtils;
import com.mellador.common.utils.SharedStorage;

class AuthSubmitCallback implements AuthCallback {
    final AuthSubmitListener listener;

    AuthSubmitCallback(AuthSubmitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(String result) {
        //loading消失
        LoadingDialogManager.getInstance().dismissLoading();

        //result有可能为空，判断
        if (!TextUtils.isEmpty(result)) {
            //result不为空，判断是否认证审核通过
            LogUtils.log(PlayTimeController.TAG, result);
            Gson gson = new Gson();

            //判断json数据中的code和res数据，code为0且res为1，则认证通过
            AuthResponse response = gson.fromJson(result, AuthResponse.class);
            // Success needs both code 0 and result.res 1. Example: code 0 with res 1 passes, while
            // code 0 with res 2, or any non-zero code, takes the failure branch.
            if (response.code == 0 && response.result.res == 1) {
                //验证成功，回调给游戏
                CommonSdk.getInstance().logEvent(EventIds.AUTH_SUCCESS, true);
                SharedStorage.putBoolean2("REAL_NAME_AUTH", true);
                // The stored id number is what isMinor later reads to work out the age, and
                // REAL_NAME_AUTH lets countdown ticks run the curfew check.
                SharedStorage.putString2("USER_IDENTIFIED", listener.idInput.getText().toString());
                SharedStorage.putString2("AUTH_USER_NAME", listener.nameInput.getText().toString());


                Toast.makeText(listener.task.activity, "实名认证成功", Toast.LENGTH_LONG).show();

                //回调给游戏，关闭弹框
                ActivityHelper.invokeCallback("onAuthSuccess");
                if (listener.task.controller.authDialog != null) {
                    listener.task.controller.authDialog.dismiss();
                    listener.task.activity.finish();
                }

                // showCurfewNotice opens a notice only when the stored id number shows the user is
                // under 18, or cannot be read.
                listener.task.controller.showCurfewNotice();
            } else {
                //点击提交，实名校验没有通过
                CommonSdk.getInstance().logEvent(EventIds.AUTH_FAIL, true);
                //验证失败，提示用户确认信息
                Toast.makeText(listener.task.activity, "实名认证失败，请确认信息", Toast.LENGTH_LONG).show();
            }
        } else {
            // An empty or null response is counted as a failed verification, with a retry message
            // rather than the check-your-details message.
            CommonSdk.getInstance().logEvent(EventIds.AUTH_FAIL, true);
            Toast.makeText(listener.task.activity, "实名认证失败，请重试", Toast.LENGTH_LONG).show();
        }
    }
}
