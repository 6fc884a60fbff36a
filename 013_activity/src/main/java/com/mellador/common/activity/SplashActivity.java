package com.mellador.common.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.mellador.common.CommonManager;
import com.mellador.common.R;
import com.mellador.common.utils.ConfigUtils;
import com.mellador.common.utils.SpUtils;

/**
 * 闪屏页面
 */
public class SplashActivity extends Activity {

    public interface PrivacyCallback {
        void onAgreed();
    }

    /**
     * Starts the entry activity, then finishes this splash 3 * 1000 = 3000 ms later through the
     * shared handler, so the splash stays in the back stack until then.
     */
    private void launchThenFinish(Intent intent) {
        this.startActivity(intent);
        // 延迟3秒后把闪屏页finish掉
        CommonManager.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3 * 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the task's root instance goes on; any other instance finishes before a layout is
        // set, so no second entry activity is started.
        if (!this.isTaskRoot()) {
            // 不是任务栈根部时直接结束
            this.finish();
            return;
        }
        this.setContentView(R.layout.layout_splash);
        String gameEntry = ConfigUtils.getGameEntry(this);
        if (!TextUtils.isEmpty(gameEntry)) {
            try {
                final Intent intent = new Intent();
                // gameEntry is taken as a class name within this app's package context.
                intent.setComponent(new ComponentName(this, gameEntry));
                // Until the privacy flag is stored as true, no launch happens here; the intent
                // waits for the registered callback.
                if (!SpUtils.getBoolean("PRIVACY_KEY", false)) {
                    // 隐私协议未同意时，等待回调后再跳转
                    CommonManager.getInstance().setPrivacyCallback(new PrivacyCallback() {
                        @Override
                        public void onAgreed() {
                            launchThenFinish(intent);
                        }
                    });
                } else {
                    launchThenFinish(intent);
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "未找到Activity，请确认包名类名是否正确", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A missing or empty entry stops startup with an exception rather than leaving the
            // splash open.
            throw new RuntimeException("GAME_ENTRY为空，请检查GAME_ENTRY配置");
        }
    }
}
