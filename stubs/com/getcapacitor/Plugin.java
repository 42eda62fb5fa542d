// Capacitor 的替身（stand-in）：只含本应用调用到的成员。
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** 原生插件的基类，由 Bridge 创建 */
public class Plugin {

    Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    String getPluginId() {
        return getClass().getAnnotation(CapacitorPlugin.class).name();
    }

    /** 该别名下的权限全部已授予才是 GRANTED；未声明的别名不算授予 */
    public PermissionState getPermissionState(String alias) {
        String[] permissions = permissionsOf(alias);
        if (permissions.length == 0) return PermissionState.DENIED;
        for (String p : permissions) {
            if (getContext().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                // A permission never asked for counts as DENIED here; Capacitor reports PROMPT for
                // it.
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    /** 向用户申请该别名的权限，有结果后调用名为 callbackName 的 @PermissionCallback 方法 */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionsOf(alias), call, callbackName);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.sendToPage(new JSObject().put("pluginId", getPluginId()).put("eventName", eventName).put("data", data));
    }

    protected void handleOnDestroy() {
    }

    private String[] permissionsOf(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }
}
