package com.mellador.common.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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

import com.mellador.common.CommonSdk;
import com.mellador.common.utils.EventNames;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 权限请求
 *
 */
public class RequestActivity extends Activity {

    /**
     * Collects only the permissions not yet granted. When none remain, it finishes and reports
     * success without a request. Finishing and the callback happen only when
     * CommonSdk.permissionListener is set.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        List<String> permissionList = new ArrayList<>();

        // 读取手机状态权限
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }

        // 位置权限
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // 读写内存卡权限
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionList.size() == 0) {
            if (CommonSdk.permissionListener != null) {
                finish();
                CommonSdk.permissionListener.onPermissionsGranted();
            }
        } else {
            requestPermissionList(permissionList);
        }
    }

    /**
     * -1 is PackageManager.PERMISSION_DENIED. An empty results array counts as all granted.
     */
    private boolean allGranted(int[] results) {
        boolean result = true;
        for (int res : results) {
            if (res == -1) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 上报各权限的获取结果
     * @param permissions 权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void logPermissionResults(String[] permissions) {
        // Logs one event per requested permission. The status is read again with
        // checkSelfPermission rather than taken from grantResults.
        for (final String permission : permissions) {
            // 权限请求结果
            Map<String, String> bmsMap = new LinkedHashMap<>();
            Map<String, String> umengMap = new LinkedHashMap<>();
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                bmsMap.put("tab1", permission + "_允许");
                umengMap.put("tab", permission + "_允许");
            } else {
                bmsMap.put("tab1", permission + "_禁止");
                umengMap.put("tab", permission + "_禁止");
            }
            CommonSdk.getInstance().bmsStatEvent(EventNames.PERMISSION_RESULT, "权限获取结果", bmsMap);
            CommonSdk.getInstance().umengEvent(EventNames.PERMISSION_RESULT, umengMap);
        }
    }

    /**
     * 权限申请引导说明
     *
     */
    private void showPermissionRationale(final List<String> permissions) {
        // Only phone, location and write-storage get a line; READ_EXTERNAL_STORAGE adds none. The
        // dialog cannot be cancelled, and OK requests the same list again.
        String title = "游戏基本功能将使用您如下权限：\n";

        for (String permission : permissions) {
            if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                title += "•电话：获取设备唯一标识\n";
            }
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                title += "•定位：获取设备定位信息\n";
            }
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                title += "•存储：游戏需要存储信息\n";
            }
        }
        title += "拒绝权限会导致游戏无法进行";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 16974394);
        builder.setCancelable(false);
        builder.setMessage(title);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissionList(permissions);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionList(List<String> permissionList) {
        String[] permissions = new String[permissionList.size()];
        permissionList.toArray(permissions);
        // Request code 1024 must match the check in onRequestPermissionsResult.
        requestPermissions(permissions, 1024);
    }

    public void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(color));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // No content view is set. The window is transparent and full screen, so only system
        // permission dialogs are visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        applyStatusBarColor(android.R.color.transparent);
        // Below API 23 permissions are granted at install time, so success is reported directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            if (CommonSdk.permissionListener != null) {
                finish();
                CommonSdk.permissionListener.onPermissionsGranted();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 打点
        logPermissionResults(permissions);

        // A different request code or any denial reports onPermissionsDenied. In both branches the
        // activity finishes before the callback.
        if (requestCode == 1024 && allGranted(grantResults)) {
            if (CommonSdk.permissionListener != null) {
                finish();
                CommonSdk.permissionListener.onPermissionsGranted();
            }
        } else {
            if (CommonSdk.permissionListener != null) {
                finish();
                CommonSdk.permissionListener.onPermissionsDenied();
            }
        }
    }
}
