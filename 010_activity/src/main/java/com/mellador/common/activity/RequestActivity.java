package com.mellador.common.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.mellador.common.CommonSdk;
import com.mellador.common.GameExitManager;
import com.mellador.common.utils.StatEventIds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 权限申请交互类
 * Android 6.0及以上动态申请存储权限:android.permission.READ_EXTERNAL_STORAGE、android.permission.WRITE_EXTERNAL_STORAGE
 * Android 10以下另外申请:android.permission.READ_PHONE_STATE
 */
public class RequestActivity extends BaseActivity {
    /**
     * Runs only on API 21+. The mask covers both flags but the value sets only
     * DRAWS_SYSTEM_BAR_BACKGROUNDS, so TRANSLUCENT_STATUS is cleared; setStatusBarColor has no
     * effect otherwise.
     */
    public void setStatusBarColor(int colorResId) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int color = this.getResources().getColor(colorResId);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Every path here ends with finish() followed by exactly one GameExitManager callback, granted
     * or denied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent, full-size window means this activity shows nothing of its own while the
        // system permission dialog is up.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setStatusBarColor(android.R.color.transparent);

        // Runtime permissions exist only from API 23. Below that they are granted at install, so
        // success is reported at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions();
        } else {
            this.finish();
            GameExitManager.getInstance().onPermissionsGranted();
        }
    }

    /**
     * android.permission.READ_EXTERNAL_STORAGE 读SD卡权限
     * android.permission.WRITE_EXTERNAL_STORAGE 写SD卡权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermissions() {
        List<String> permissionList = new ArrayList<String>();
        // The phone-state permission is requested only below API 29. From Q on, only the two
        // storage permissions are checked.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){//获取设备信息（设备唯一标识）
            if (this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
        }
        if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        boolean allGranted = false;
        // An empty list means everything is already granted, so no system dialog is shown.
        if (permissionList.size() == 0) {
            allGranted = true;
        }
        if (allGranted) {
            this.finish();
            GameExitManager.getInstance().onPermissionsGranted();
        } else {
            //权限还没有申请完成,发起申请
            requestMissingPermissions(permissionList);
        }
    }

    // 请求权限
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions(List<String> permissionList) {
        String[] missingPerm = permissionList.toArray(new String[permissionList.size()]);
        // Request code 1024 must match the check in onRequestPermissionsResult; change both
        // together.
        this.requestPermissions(missingPerm, 1024);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Logging re-queries each permission's current state rather than reading grantResults.
        logPermissionResults(permissions);
        // A different request code or any single denial leads to onPermissionsDenied.
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            this.finish();
            GameExitManager.getInstance().onPermissionsGranted();
        } else {
            this.finish();
            GameExitManager.getInstance().onPermissionsDenied();
        }
    }

    /**
     * 返回true表示用户已经授权允许所有权限.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        // An empty array has nothing denied, so it returns true.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 记录bms权限日志
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void logPermissionResults(String[] strs) {
        for (String permission : strs) {//获取权限申结果
            // New maps are made for each permission, so every event carries exactly one entry. The
            // two stat calls use different keys, "tab1" and "tab".
            LinkedHashMap<String, Object> mapBms = new LinkedHashMap<>();
            LinkedHashMap<String, Object> mapUmeng = new LinkedHashMap<>();
            if (this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                mapBms.put("tab1", permission + "_允许");
                mapUmeng.put("tab", permission + "_允许");
            } else {
                mapBms.put("tab1", permission + "_禁止");
                mapUmeng.put("tab", permission + "_禁止");
            }
            CommonSdk.getInstance().bmsStatEvent(StatEventIds.PERMISSION_RESULT, "权限获取结果", mapBms);
            CommonSdk.getInstance().umengEvent(StatEventIds.PERMISSION_RESULT, mapUmeng);
        }
    }

    /**
     * 显示权限申请
     *
     * @param permissionList permissionList
     */
    private void showPermissionRationale(final List<String> permissionList) {
        // Only these three permissions add a line; any other entry adds none. The closing sentence
        // is always appended.
        String message = "游戏基本功能将使用您如下权限：\n";
        for (String str : permissionList) {
            if (Manifest.permission.READ_PHONE_STATE.equals(str)) {
                message = message + "•电话：获取设备唯一标识\n";
            }
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(str)) {
                message = message + "•定位：获取设备定位信息\n";
            }
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(str)) {
                message = message + "•存储：游戏需要存储信息\n";
            }
        }
        message += "拒绝权限会导致游戏无法进行";
        // 系统对话框主题资源id
        new AlertDialog.Builder(this, 16974394)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // The dialog cannot be cancelled, so OK is the only way out, and it requests
                    // the same list again.
                    public void onClick(DialogInterface dialog, int which) {
                        requestMissingPermissions(permissionList);
                    }
                })
                .create()
                .show();
    }
}
