/*
 * Validates the id number and name typed into the verification dialog, then either shows inline
 * error tips or goes on to verification. With formalInterface set, it shows a loading dialog and
 * posts an AuthVerifyTask to the controller's handler, passing an AuthSubmitCallback for the
 * result. Otherwise it accepts the input at once and runs the same success steps as that callback:
 * storing the data, notifying the game, closing the dialog and showing the curfew notice.
 */
package com.mellador.common;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellador.common.base.AuthCallback;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.EventIds;
import com.mellador.common.utils.IdCardUtils;
import com.mellador.common.utils.LoadingDialogManager;
import com.mellador.common.utils.SharedStorage;

import java.util.LinkedHashMap;
import java.util.regex.Pattern;

class AuthSubmitListener implements View.OnClickListener {
    final AuthDialogTask task;
    final EditText idInput;
    final EditText nameInput;
    final TextView idTips;
    final TextView nameTips;

    AuthSubmitListener(AuthDialogTask task, EditText etId, EditText etName, TextView tvIdTips, TextView tvNameTips) {
        this.task = task;
        idInput = etId;
        nameInput = etName;
        idTips = tvIdTips;
        nameTips = tvNameTips;
    }

    @Override
    public void onClick(View v) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The submit event's tab1 parameter records whether formal or test mode is in use.
        params.put("tab1", task.controller.formalInterface ? "正式接口" : "测试接口");
        CommonSdk.getInstance().logEvent(EventIds.AUTH_SUBMIT, true, params);
        boolean idValid = IdCardUtils.isValid(idInput.getText().toString());
        // The name must consist only of characters in the range U+4E00 to U+9FA5 and, by the check
        // below, be at least two characters long.
        boolean nameValid = Pattern.matches("^[\u4e00-\u9fa5]+$", nameInput.getText().toString());
        if (!idValid || !nameValid || nameInput.getText().toString().length() < 2) {
            //身份证或姓名校验不通过
            CommonSdk.getInstance().logEvent(EventIds.AUTH_FAIL, true);
            // There are three failure cases. A valid id with a bad name shows only the name tip, a
            // bad id with a good name shows only the id tip, and both bad shows both tips.
            // Example: a valid id with a one-character name enters here and then the first inner
            // branch.
            if (idValid || !nameValid || nameInput.getText().toString().length() < 2) {
                if (idValid && (!nameValid || nameInput.getText().toString().length() < 2)) {
                    nameTips.setVisibility(View.VISIBLE);
                    idTips.setVisibility(View.INVISIBLE);
                } else {
                    idTips.setVisibility(View.VISIBLE);
                    nameTips.setVisibility(View.VISIBLE);
                }
            } else {
                idTips.setVisibility(View.VISIBLE);
                nameTips.setVisibility(View.INVISIBLE);
            }

        } else {
            // Both tips are hidden before submitting, so errors left from an earlier attempt do
            // not stay visible.
            idTips.setVisibility(View.INVISIBLE);
            nameTips.setVisibility(View.INVISIBLE);
            //点击提交，隐藏键盘
            task.controller.hideKeyboard(task.activity, idInput);

            // In formal mode the network result arrives later through the callback, so the dialog
            // stays open until then.
            if (task.controller.formalInterface) {
                LoadingDialogManager.getInstance().showLoadingIn(true, task.activity);
                //请求网络接口，校验姓名和身份证号码
                //正式接口
                AuthCallback callback = new AuthSubmitCallback(this);
                task.controller.getUiHandler().post(new AuthVerifyTask(this, callback));

            } else {
                //测试接口，直接验证通过
                CommonSdk.getInstance().logEvent(EventIds.AUTH_SUCCESS, true);

                // These are the same keys as the formal success path. REAL_NAME_AUTH set to true
                // makes checkAuthRequired skip verification and lets countdown ticks run the
                // curfew check.
                SharedStorage.putBoolean2("REAL_NAME_AUTH", true);
                SharedStorage.putString2("USER_IDENTIFIED", idInput.getText().toString());
                SharedStorage.putString2("AUTH_USER_NAME", nameInput.getText().toString());

                Toast.makeText(task.activity, "实名认证成功", Toast.LENGTH_LONG).show();

                //回调给游戏，关闭弹框
                ActivityHelper.invokeCallback("onAuthSuccess");
                if (task.controller.authDialog != null) {
                    task.controller.authDialog.dismiss();
                    task.activity.finish();
                }

                task.controller.showCurfewNotice();
            }
        }
    }
}
