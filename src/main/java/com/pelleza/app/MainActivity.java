/*
 * Registers the three plugins and then adjusts the bridge WebView. It turns off autofill, blocks
 * mixed content, allows file and content access, and swallows long presses. When the app's version
 * name differs from the one saved in SharedPreferences, it clears the HTTP cache and history and
 * loads without cache for 2.5 seconds. Each group of settings has its own try, so one failure does
 * not stop the rest.
 */
package com.pelleza.app;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final String PREFS = "boji_prefs";
    private static final String KEY_VER = "last_version";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugins are registered before super.onCreate, which creates the bridge that loads
        // them.
        this.registerPlugin(BojiSpeechPlugin.class);
        this.registerPlugin(BojiLocationPlugin.class);
        this.registerPlugin(BojiUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
        // WebView 设置：
        //   1. 关闭自动填充；
        //   2. Mixed Content 不放通，https壳里不加载http的脚本/API，免得被网络上的人篡改；
        //   3. 文件/内容权限全放通；
        //   4. 长按菜单/震动关掉；
        //   5. 版本变了清一次缓存。
        try {
            // If the bridge or WebView is missing, every setting below is skipped.
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) {
                wv.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                WebSettings s = wv.getSettings();

                // 2. Mixed Content = 不放通（https 页面里不混载 http）
                try {
                    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                } catch (Throwable ignored) {}

                // 3. 文件/内容全放通
                try {
                    s.setAllowFileAccess(true);
                    s.setAllowContentAccess(true);
                } catch (Throwable ignored) {}

                // 4. 长按菜单/震动关了
                try {
                    wv.setLongClickable(false);
                    wv.setHapticFeedbackEnabled(false);
                    wv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Returning true consumes the long press, so the WebView shows no
                            // default selection or context menu.
                            return true;
                        }
                    });
                } catch (Throwable ignored) {}

                // 5. 记住上次版本号，版本变就清一次缓存。
                String curVer = "unknown";
                // If the lookup fails, curVer stays "unknown" and is still compared and stored
                // like any other version.
                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    if (pi.versionName != null) curVer = pi.versionName;
                } catch (Exception ignored) {}
                SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
                String lastVer = sp.getString(KEY_VER, "");
                // For example, a saved "1.2.0" against a current "1.3.0" clears once and saves
                // "1.3.0", so the next launch skips this. The first launch reads "" and always
                // clears.
                if (!curVer.equals(lastVer)) {
                    // 只清「HTTP 缓存+历史」，不碰 localStorage/cookie（登录态不丢）
                    try {
                        wv.clearCache(true);
                        wv.clearHistory();
                        // 先不用缓存加载，2.5 秒后恢复默认缓存模式
                        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
                        wv.postDelayed(new Runnable() {
                            @Override public void run() {
                                try {
                                    // Fetches the settings again through the bridge and sets the
                                    // cache mode back to default. Any failure is ignored.
                                    getBridge().getWebView().getSettings()
                                            .setCacheMode(WebSettings.LOAD_DEFAULT);
                                } catch (Exception ignored) {}
                            }
                        }, 2500);
                        // Saved only after the clear calls succeed. If one of them throws, the
                        // version is not saved and the clear runs again on the next launch.
                        sp.edit().putString(KEY_VER, curVer).apply();
                    } catch (Exception ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }
}
