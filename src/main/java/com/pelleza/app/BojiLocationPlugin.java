/*
 * Gets a one-shot current location for the web layer and reports whether the Google Play services
 * package is installed. getCurrentPosition asks for the "location" permission when needed, then
 * startLocation registers one listener with each enabled GPS or network provider and posts a
 * 20-second timeout. The first fix, the timeout or a failure runs cleanup, which cancels the
 * timer, removes the updates and clears the shared fields, and then settles the saved call. Only
 * one request is pending at a time, and a new one rejects the previous call with
 * LOCATION_SUPERSEDED.
 */
package com.pelleza.app;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生定位插件（BojiLocation）。
 * <p>
 * 用 Android 官方 LocationManager 取当前位置。
 * GPS + 网络定位双保险；超时回调避免请求永远挂着。
 */
@CapacitorPlugin(
        name = "BojiLocation",
        permissions = {
                @Permission(
                        alias = "location",
                        strings = {
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }
                ),
                // 用户只给「大致位置」时也能定位
                @Permission(
                        alias = "coarseLocation",
                        strings = { Manifest.permission.ACCESS_COARSE_LOCATION }
                )
        }
)
public class BojiLocationPlugin extends Plugin {

    // 单次请求最长等待，过久未拿到位置就放弃并提示用户
    private static final long LOCATION_TIMEOUT_MS = 20000L;

    // Runs the timeout on the main looper, the same looper the location updates are delivered on.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private LocationListener listener;
    private Runnable timeoutTask;
    // Set for the whole life of one request. The listener checks it so that a fix arriving after
    // cleanup is ignored.
    private PluginCall pendingCall;
    // Cleared at the start of each request and by cleanup, so it never holds providers from an
    // earlier request.
    private final List<String> activeProviders = new ArrayList<>();

    /** 检测 Google Play 服务是否已安装 */
    @PluginMethod
    public void isGooglePlayServicesAvailable(PluginCall call) {
        boolean available = false;
        try {
            // getPackageInfo throws when the package is not installed, so reaching the next line
            // means it is present.
            getContext().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            available = true;
        } catch (Exception ignored) {
            available = false;
        }
        JSObject ret = new JSObject();
        ret.put("available", available);
        call.resolve(ret);
    }

    /** 获取当前位置（一次定位），返回 { coords: { latitude, longitude, accuracy }, timestamp } */
    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // The request continues in locationPermissionCallback once the user has answered the
            // dialog.
            requestPermissionForAlias("location", call, "locationPermissionCallback");
            return;
        }
        startLocation(call);
    }

    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        // Goes ahead if either alias is granted, so a user who allows only approximate location
        // still gets a result.
        if (getPermissionState("location") != PermissionState.GRANTED
                && getPermissionState("coarseLocation") != PermissionState.GRANTED) {
            call.reject("定位权限未授予", "LOCATION_PERMISSION_DENIED");
            return;
        }
        startLocation(call);
    }

    private void startLocation(PluginCall call) {
        if (pendingCall != null) {
            // 已有定位在等，清理旧的避免泄漏
            PluginCall previous = pendingCall;
            // Clears the old state first, because cleanup nulls pendingCall and the old call must
            // be kept to be rejected.
            cleanup();
            previous.reject("新的定位请求已取代当前请求", "LOCATION_SUPERSEDED");
        }
        pendingCall = call;

        Context context = getContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            // From here on reject settles the new call, since pendingCall already points to it.
            reject("此设备无法使用定位服务", "LOCATION_UNAVAILABLE");
            return;
        }
        boolean fineGranted = getPermissionState("location") == PermissionState.GRANTED;
        boolean coarseGranted = getPermissionState("coarseLocation") == PermissionState.GRANTED;
        if (!fineGranted && !coarseGranted) {
            reject("定位权限未授予", "LOCATION_PERMISSION_DENIED");
            return;
        }

        // 收集当前开启的 GPS / 网络定位源
        activeProviders.clear();
        // Each provider check has its own try, so a failure on GPS does not skip the network
        // check. For example, with GPS off and network on the list is just the network provider.
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                activeProviders.add(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ignored) { }
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                activeProviders.add(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ignored) { }

        if (activeProviders.isEmpty()) {
            reject("请开启手机系统定位服务后重试", "LOCATION_SERVICES_DISABLED");
            return;
        }

        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Both providers share this listener, so the second fix finds pendingCall null and
                // is dropped.
                if (location == null || pendingCall == null) return;
                JSObject coords = new JSObject();
                coords.put("latitude", location.getLatitude());
                coords.put("longitude", location.getLongitude());
                coords.put("accuracy", location.getAccuracy());
                JSObject result = new JSObject();
                result.put("coords", coords);
                result.put("timestamp", location.getTime());
                // Keeps the call, then runs cleanup before resolving, so the timer and the updates
                // cannot settle it a second time.
                PluginCall done = pendingCall;
                cleanup();
                done.resolve(result);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }

            @Override
            public void onProviderEnabled(String provider) { }

            @Override
            public void onProviderDisabled(String provider) { }
        };

        try {
            for (String provider : activeProviders) {
                // A minimum time of 0 and a distance of 0 take the first update a provider
                // delivers.
                locationManager.requestLocationUpdates(
                        provider,
                        0L,
                        0f,
                        listener,
                        Looper.getMainLooper()
                );
            }
            // 超时兜底：长时间未拿到位置就放弃，避免界面一直转圈
            timeoutTask = () -> reject("定位超时，请到开阔处重试", "LOCATION_TIMEOUT");
            // After 20000 ms without a fix, reject cancels the updates and fails the call with
            // LOCATION_TIMEOUT.
            handler.postDelayed(timeoutTask, LOCATION_TIMEOUT_MS);
        } catch (SecurityException e) {
            reject("定位权限未授予", "LOCATION_PERMISSION_DENIED");
        } catch (Exception e) {
            reject("无法获取当前位置，请重试", "LOCATION_UNAVAILABLE");
        }
    }

    // Settles at most one call. When nothing is pending it only clears state.
    private void reject(String message, String code) {
        PluginCall call = pendingCall;
        cleanup();
        if (call != null) {
            call.reject(message, code);
        }
    }

    // Leaves locationManager set. Removing the listener only needs it non-null, and the next
    // request fetches it again.
    private void cleanup() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (locationManager != null && listener != null) {
            try {
                locationManager.removeUpdates(listener);
            } catch (Exception ignored) { }
        }
        listener = null;
        activeProviders.clear();
        pendingCall = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the timer and the location updates when the plugin is destroyed.
        cleanup();
        super.handleOnDestroy();
    }
}
