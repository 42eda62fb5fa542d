/*
 * Base class for the plugin tests: it launches MainActivity under Robolectric before each test and
 * talks to its bridge the way the page would. post builds a message with a fresh callbackId and
 * hands it to the androidBridge JavaScript interface. Every script the bridge evaluates is caught
 * by PageShadow and parsed into received, which reply, data, errorCode, error and events then
 * search. answerPermission and idle let a test act as the user and move the main-looper clock, so
 * a test posts, then answers or idles, then reads.
 */
package com.pelleza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 启动 MainActivity，像网页一样经 androidBridge 调插件，并收下网页收到的每条消息 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.PageShadow.class)
public abstract class BridgeTest {

    /** 记下每次交给网页的 window.onBridgeMessage({...}) */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * Static, so messages from every WebView, including a second activity built within one
         * test, land in one list; launch clears it so messages don't carry over between tests.
         */
        static final List<JSONObject> received = new ArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calls super first so the shadow still records the script for ShadowWebView's own
            // queries.
            super.evaluateJavascript(script, callback);
            try {
                // Takes the text between the first '(' and the last ')', so
                // window.onBridgeMessage({...}) yields the JSON object; any script that isn't a
                // single JSON argument fails the test.
                received.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
    }

    protected MainActivity activity;
    /**
     * JUnit makes a new instance per test, so callbackIds run cb1, cb2, … afresh in each test and
     * never repeat within it.
     */
    private int nextCallbackId = 1;

    @Before
    public void launch() {
        PageShadow.received.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** 网页发起一次调用，返回它的 callbackId */
    protected String post(String pluginId, String methodName, JSONObject options) throws JSONException {
        String callbackId = "cb" + nextCallbackId++;
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options);
        ((Bridge) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** 该调用收到的回复，没有则为 null */
    protected JSONObject reply(String callbackId) {
        for (JSONObject message : PageShadow.received) {
            // Returns the first match only; a later message with the same callbackId is never
            // seen.
            if (callbackId.equals(message.optString("callbackId"))) return message;
        }
        return null;
    }

    /** 回复里的 data（须成功） */
    protected JSONObject data(String callbackId) {
        JSONObject reply = reply(callbackId);
        // Fails the test unless a reply exists with success true; returns null when the reply has
        // no data object.
        if (reply == null || !reply.optBoolean("success")) throw new AssertionError("未成功: " + reply);
        return reply.optJSONObject("data");
    }

    /** 错误回复的 error.code */
    protected String errorCode(String callbackId) {
        return error(callbackId).optString("code");
    }

    /** 错误回复的 error（须失败） */
    protected JSONObject error(String callbackId) {
        JSONObject reply = reply(callbackId);
        // Fails the test unless a reply exists with success not true; returns null when the reply
        // has no error object.
        if (reply == null || reply.optBoolean("success")) throw new AssertionError("未失败: " + reply);
        return reply.optJSONObject("error");
    }

    /** 用户在系统弹窗里作答（只给 granted 里的权限），答复像系统那样经 Activity 的结果分发回来 */
    protected void answerPermission(String... granted) {
        // Answers only the latest permission request; if no request was made the shadow gives null
        // and this throws.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants at the application level first, so later checkSelfPermission calls agree with the
        // answer.
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Example: requested {coarse, fine} with granted {coarse} gives {GRANTED, DENIED}.
            results[i] = Arrays.asList(granted).contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivers the answer as the result of the permission activity Robolectric recorded as
        // started for result, which the activity routes to onRequestPermissionsResult as the
        // system would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, answer);
    }

    protected static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then, so
        // delayed posts fire at predictable times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** 该插件发给网页的事件 data */
    protected List<JSONObject> events(String pluginId) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : PageShadow.received) {
            // Events are the messages that carry a pluginId; replies carry only a callbackId and
            // are left out.
            if (pluginId.equals(message.optString("pluginId"))) events.add(message.optJSONObject("data"));
        }
        return events;
    }
}
