// Capacitor 的替身（stand-in）：只含本应用调用到的成员。
package com.getcapacitor;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 网页与原生插件之间的桥。
 * 网页：androidBridge.postMessage(JSON.stringify({callbackId, pluginId, methodName, options}))；
 * 回复和事件：window.onBridgeMessage({callbackId, success, data | error}) / ({pluginId, eventName, data})。
 */
public class Bridge {

    private static final String TAG = "Bridge";

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, PermissionRequest> permissionRequests = new HashMap<>();
    private int nextRequestCode = 1;

    /** 等待用户答复的一次权限申请 */
    private static class PermissionRequest {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;

        PermissionRequest(Plugin plugin, PluginCall call, String callbackName) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
        }
    }

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> cls : pluginClasses) {
            try {
                Plugin plugin = cls.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(plugin.getPluginId(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("无法创建插件 " + cls.getName(), e);
            }
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
    }

    public WebView getWebView() {
        return webView;
    }

    Activity getActivity() {
        return activity;
    }

    /** 网页调用入口（JS 线程），转到 UI 线程执行 */
    @JavascriptInterface
    public void postMessage(String json) {
        // Plugin methods run on the UI thread here, unlike Capacitor, which posts each call to its
        // own background plugin thread.
        activity.runOnUiThread(() -> dispatch(json));
    }

    private void dispatch(String json) {
        JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "无法解析网页消息: " + json, e);
            return;
        }
        JSONObject options = message.optJSONObject("options");
        PluginCall call = new PluginCall(this, message.optString("callbackId"),
                options != null ? options : new JSONObject());
        String pluginId = message.optString("pluginId");
        String methodName = message.optString("methodName");
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("插件不存在: " + pluginId, "PLUGIN_NOT_FOUND");
            return;
        }
        Method method = null;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException ignored) { }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("插件 " + pluginId + " 没有方法 " + methodName, "UNIMPLEMENTED");
            return;
        }
        invoke(plugin, method, call);
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode++;
        permissionRequests.put(requestCode, new PermissionRequest(plugin, call, callbackName));
        // Uses Activity.requestPermissions with numbered request codes; Capacitor instead launches
        // permission requests through activity-result launchers registered for each plugin.
        activity.requestPermissions(permissions, requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        PermissionRequest request = permissionRequests.remove(requestCode);
        if (request == null) return;
        try {
            Method callback = request.plugin.getClass().getDeclaredMethod(request.callbackName, PluginCall.class);
            callback.setAccessible(true);
            invoke(request.plugin, callback, request.call);
        } catch (NoSuchMethodException e) {
            request.call.reject("找不到权限回调 " + request.callbackName, "UNIMPLEMENTED");
        }
    }

    private void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "插件方法出错: " + method.getName(), e.getCause());
            call.reject(String.valueOf(e.getCause()), "EXCEPTION");
        } catch (IllegalAccessException e) {
            call.reject(String.valueOf(e), "EXCEPTION");
        }
    }

    /** 把一条回复或事件交给网页 */
    void sendToPage(JSONObject message) {
        // Both replies and events go to window.onBridgeMessage here, while Capacitor delivers them
        // through window.Capacitor.fromNative.
        activity.runOnUiThread(() -> webView.evaluateJavascript("window.onBridgeMessage(" + message + ")", null));
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
