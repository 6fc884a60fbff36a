/*
 * Asks for up to four runtime permissions and then hands control to the game flow. onCreate makes
 * the window transparent and full size, then on API 23 and up checkPermissions gathers the
 * permissions not yet held. If none are missing, or the API is older, it finishes and calls
 * startGameFlow. Otherwise requestMissingPermissions asks for them with request code 1024.
 * onRequestPermissionsResult logs every result, then starts the game, shows a rationale dialog
 * that asks again, or finishes and calls onRelaunch.
 */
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
import androidx.core.app.ActivityCompat;

import com.mellador.common.CommonSdk;
import com.mellador.common.WonderSdkLauncher;
import com.mellador.common.utils.EventIds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestActivity extends BaseActivity {

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        // Holds only the permissions still lacking, in the fixed order they are checked below.
        List<String> permissions = new ArrayList<>();
        if (this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // An empty list means all four are held already, so no system prompt is shown.
        if (permissions.size() == 0) {
            finish();
            WonderSdkLauncher.getInstance().startGameFlow();
        } else {
            requestMissingPermissions(permissions);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a transparent, full-size window, only the system permission prompt or the rationale
        // dialog is visible over whatever lies beneath.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setStatusBarColor(android.R.color.transparent);
        // Runtime grants exist only from API 23; below that there is nothing to ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            finish();
            WonderSdkLauncher.getInstance().startGameFlow();
        }
    }

    /**
     * Stops at the first denied entry. An empty array returns true, so an empty result with code
     * 1024 counts as all granted.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        for (int grant : grantResults) {
            if (grant == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for every result, before branching, and reads the current grant state rather than
        // grantResults.
        reportPermissionResults(permissions);
        // 1024 must match the request code passed in requestMissingPermissions.
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            finish();
            WonderSdkLauncher.getInstance().startGameFlow();
        } else {
            // Collects permissions for which the system would show a rationale. Granted ones and
            // ones denied for good yield false and are left out.
            List<String> permissionRationaleList = new ArrayList<>();
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    permissionRationaleList.add(permission);
                }
            }
            if (permissionRationaleList.size() > 0) {
                showPermissionRationale(permissionRationaleList);
            } else {
                // Reached when nothing qualifies for a rationale, so asking again would not help;
                // the activity closes and onRelaunch takes over.
                finish();
                WonderSdkLauncher.getInstance().onRelaunch();
            }
        }
    }

    /**
     * Sends two events per permission: one through bmsStatEvent under key "tab1" and one through
     * umengEvent under "tab". The value is the permission name plus a granted or denied suffix,
     * for example READ_PHONE_STATE granted gives "android.permission.READ_PHONE_STATE_允许".
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void reportPermissionResults(final String[] permissions) {
        for (String permission : permissions) {
            // New maps on each pass, so every event carries exactly one entry.
            Map<String, String> bmsParams = new LinkedHashMap<>();
            Map<String, String> umengParams = new LinkedHashMap<>();
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                bmsParams.put("tab1", permission + "_允许");
                umengParams.put("tab", permission + "_允许");
            } else {
                bmsParams.put("tab1", permission + "_禁止");
                umengParams.put("tab", permission + "_禁止");
            }
            CommonSdk.getInstance().bmsStatEvent(EventIds.PERMISSION_EVENT, "权限获取结果", bmsParams);
            CommonSdk.getInstance().umengEvent(EventIds.PERMISSION_EVENT, umengParams);
        }
    }

    /**
     * Adds one bullet line for each of the phone, location and write-storage permissions in the
     * list. READ_EXTERNAL_STORAGE adds no line, though it is still requested again on OK.
     */
    private void showPermissionRationale(final List<String> permissions) {
        String rationaleString = "游戏基本功能将使用您如下权限：\n";
        for (String permission : permissions) {
            if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                rationaleString += "•电话：获取设备唯一标识\n";
            }
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                rationaleString += "•定位：获取设备定位信息\n";
            }
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                rationaleString += "•存储：游戏需要存储信息\n";
            }
        }
        rationaleString += "拒绝权限会导致游戏无法进行";
        // The dialog cannot be cancelled, so OK is the only way out, and it asks for the same list
        // again, which loops back to onRequestPermissionsResult.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setCancelable(false).setMessage(rationaleString).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestMissingPermissions(permissions);
            }
        }).create().show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions(List<String> permissions) {
        // Code 1024 is the value onRequestPermissionsResult checks before it treats the result as
        // this request.
        String[] permissionsSet = new String[permissions.size()];
        permissions.toArray(permissionsSet);
        requestPermissions(permissionsSet, 1024);
    }

    /**
     * statusColor is a color resource id that is resolved through getResources, not an ARGB value;
     * on API levels below 21 the call does nothing.
     */
    public void setStatusBarColor(int statusColor) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // 取消设置透明状态栏,使 ContentView 内容不再覆盖状态栏
            // 需要设置 FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS 才能调用 setStatusBarColor 来设置状态栏颜色
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 设置状态栏颜色
            window.setStatusBarColor(getResources().getColor(statusColor));
        }
    }
}
