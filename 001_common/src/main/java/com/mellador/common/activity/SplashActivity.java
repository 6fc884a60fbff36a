package com.mellador.common.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.mellador.common.utils.ActivityHelper;

/**
 * 启动页
 */

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //判断当前activity是不是所在任务栈的根
        if (!isTaskRoot()) {
            //结束当前启动的activity
            finish();
            // A non-root instance finishes without starting the game entry, so no second game
            // activity is opened in the existing task.
            return;
        }
        //读取GAME_ENTRY
        String GAME_ENTRY = ActivityHelper.getGameEntryActivity(this);
        // An empty GAME_ENTRY throws, so a missing setting fails at launch.
        if (!TextUtils.isEmpty(GAME_ENTRY)) {
            try {
                Intent intent = new Intent();
                // 游戏Activity的全限定名
                ComponentName componentName = new ComponentName(this, GAME_ENTRY);
                intent.setComponent(componentName);
                startActivity(intent);
                // Zero transitions on both sides of finish() suppress the enter and exit
                // animations.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    overridePendingTransition(0, 0);
                }
                finish();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    overridePendingTransition(0, 0);
                }
            } catch (ActivityNotFoundException e) {
                // When the class is not found, only the toast shows and finish() is never reached,
                // so the splash stays open.
                Toast.makeText(this, "未找到Activity，请确认包名类名是否正确", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            throw new RuntimeException("GAME_ENTRY为空，请检查GAME_ENTRY配置");
        }
    }
}
