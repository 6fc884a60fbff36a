/*
 * When the consent screen's cancel button is pressed, this listener logs the choice to both stat
 * channels and then opens a second dialog that cannot be skipped. That dialog's sure button only
 * closes itself, which leaves the consent screen still in place. Its cancel button is handled by
 * DialogCancelListener, which finishes the SplashActivity. Any exception while building the dialog
 * is printed and swallowed, so the consent screen stays usable.
 */
package com.mellador.common.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.mellador.common.CommonSdk;
import com.mellador.common.R;
import com.mellador.common.utils.EventIds;

import java.util.LinkedHashMap;

class CancelClickListener implements View.OnClickListener {

    final SplashActivity activity;

    CancelClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            final LayoutInflater inflater = LayoutInflater.from(activity);
            // The same action event goes to two channels, each with its own key: "tab1" for the
            // bms event and "tab" for the umeng event.
            LinkedHashMap<String, Object> maps = new LinkedHashMap<String, Object>();
            maps.put("tab1", "取消");
            CommonSdk.getInstance().bmsStatEvent(EventIds.PRIVACY_DIALOG_ACTION, "隐私弹窗操作", maps);
            LinkedHashMap<String, Object> mapUmeng = new LinkedHashMap<String, Object>();
            mapUmeng.put("tab", "取消");
            CommonSdk.getInstance().umengEvent(EventIds.PRIVACY_DIALOG_ACTION, mapUmeng);
            View content = inflater.inflate(R.layout.dlg_privacy_confirm, null);

            // With setCancelable(false), back presses and outside touches cannot close this
            // dialog, so the user has to pick one of its two buttons.
            final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setView(content)
                    .setCancelable(false)
                    .create();
            //确定按钮
            content.findViewById(R.id.union_btn_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing only this dialog returns the user to the consent screen, which
                    // still shows, and leaves no stored consent.
                    dialog.dismiss();
                }
            });
            //取消按钮
            content.findViewById(R.id.union_btn_cancel).setOnClickListener(new DialogCancelListener(this, dialog));
            // The transparent window background lets the inflated layout's own shape and
            // background show without the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
