/*
 * Checks what MainActivity sets up on launch: WebView settings, a long-press listener that
 * consumes the press, plugin registration as seen through the bridge's error codes, and a cache
 * clear tied to the saved app version. The second test builds another activity to show that the
 * clear happens only when the stored version differs.
 */
package com.pelleza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startSetsUpWebViewAndRegistersPlugins() throws Exception {
        WebView wv = webView();
        WebSettings s = wv.getSettings();
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, wv.getImportantForAutofill());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        assertTrue(s.getAllowFileAccess());
        assertTrue(s.getAllowContentAccess());
        assertTrue(s.getJavaScriptEnabled());
        assertFalse(wv.isHapticFeedbackEnabled());
        // onLongClick returning true means the press is consumed, so no default long-press action
        // follows.
        assertTrue("长按被吃掉", shadowOf(wv).getOnLongClickListener().onLongClick(wv));

        // 三个插件都能被网页找到；没有 @PluginMethod 的方法和未注册的插件都回错误
        for (String plugin : new String[] {"BojiSpeech", "BojiLocation", "BojiUpdater"}) {
            // getContext exists on every plugin but has no @PluginMethod, so a registered plugin
            // answers UNIMPLEMENTED, while an unknown id below gets PLUGIN_NOT_FOUND.
            assertEquals("UNIMPLEMENTED", errorCode(post(plugin, "getContext", new JSONObject())));
        }
        assertEquals("PLUGIN_NOT_FOUND", errorCode(post("BojiMissing", "start", new JSONObject())));
    }

    @Test
    public void versionChangeClearsCacheOnceAndSavesVersion() {
        WebView wv = webView();
        ShadowWebView shadow = shadowOf(wv);
        assertTrue(shadow.wasClearCacheCalled());
        assertTrue(shadow.didClearCacheIncludeDiskFiles());
        assertTrue(shadow.wasClearHistoryCalled());
        assertEquals(WebSettings.LOAD_NO_CACHE, wv.getSettings().getCacheMode());
        // The no-cache mode lasts until 2 500 ms after launch: it is still set at 2 400 ms and
        // back to default at 2 500 ms.
        idle(2400);
        assertEquals(WebSettings.LOAD_NO_CACHE, wv.getSettings().getCacheMode());
        idle(100);
        assertEquals(WebSettings.LOAD_DEFAULT, wv.getSettings().getCacheMode());
        // This saved version is what the second launch compares against.
        assertEquals("1.0", activity.getSharedPreferences("boji_prefs", Context.MODE_PRIVATE)
                .getString("last_version", null));

        // 同一版本再启动：什么都不清
        WebView again = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        // The second launch reads the preferences written above, finds the same version, and
        // clears neither cache nor history.
        assertFalse(shadowOf(again).wasClearCacheCalled());
        assertFalse(shadowOf(again).wasClearHistoryCalled());
        assertNotEquals(WebSettings.LOAD_NO_CACHE, again.getSettings().getCacheMode());
    }
}
