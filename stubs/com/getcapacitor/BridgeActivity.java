// Capacitor 的替身（stand-in）：只含本应用调用到的成员。
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** 以一个 WebView 为界面的 Activity；插件须在 super.onCreate 之前注册 */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A blank WebView that loads no page, unlike Capacitor's BridgeActivity, which loads the
        // web app.
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, pluginClasses);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        bridge.destroy();
        super.onDestroy();
    }
}
