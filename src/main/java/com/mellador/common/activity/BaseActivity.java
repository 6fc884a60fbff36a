/*
 * Makes every activity built on this class follow the screen orientation of the activity cached by
 * ActivityHelper, when one is cached.
 */
package com.mellador.common.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.mellador.common.utils.ActivityHelper;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(ActivityHelper.getCachedActivity() != null) {
            //指定当前Activity的显示方向，和宿主应用保持一致
            try {
                setRequestedOrientation(ActivityHelper.getCachedActivity().getRequestedOrientation());
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
