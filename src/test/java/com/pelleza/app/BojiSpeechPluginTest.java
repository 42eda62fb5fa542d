package com.pelleza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(shadows = BojiSpeechPluginTest.StopRecordingRecognizer.class)
public class BojiSpeechPluginTest extends BridgeTest {

    /** Robolectric 的识别器不记 stopListening，这里记下来 */
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 35)
    public static class StopRecordingRecognizer extends ShadowSpeechRecognizerImpl {
        boolean stopped;

        @Implementation
        protected void stopListening() {
            stopped = true;
        }
    }

    /** 装上一个系统语音识别服务 */
    private void installRecognitionService() {
        ComponentName service = new ComponentName("com.example.asr", "com.example.asr.AsrService");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private void grantMicrophone() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private ShadowSpeechRecognizer recognizer() {
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull("没有新建识别器", latest);
        return shadowOf(latest);
    }

    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    private String start(String lang) throws Exception {
        String id = post("BojiSpeech", "start", new JSONObject().put("lang", lang));
        idle(400);
        return id;
    }

    @Test
    public void isAvailableAndRequestPermission() throws Exception {
        JSONObject before = data(post("BojiSpeech", "isAvailable", new JSONObject()));
        assertFalse(before.getBoolean("available"));
        assertFalse(before.getBoolean("hasPermission"));

        String asked = post("BojiSpeech", "requestPermission", new JSONObject());
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        answerPermission(Manifest.permission.RECORD_AUDIO);
        assertTrue(data(asked).getBoolean("granted"));

        installRecognitionService();
        JSONObject after = data(post("BojiSpeech", "isAvailable", new JSONObject()));
        assertTrue(after.getBoolean("available"));
        assertTrue(after.getBoolean("hasPermission"));
        assertTrue(data(post("BojiSpeech", "requestPermission", new JSONObject())).getBoolean("granted"));
    }

    @Test
    public void startListensAndResolvesResults() throws Exception {
        grantMicrophone();
        installRecognitionService();
        String id = post("BojiSpeech", "start", new JSONObject().put("lang", "zh"));
        idle(399);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        idle(1);
        ShadowSpeechRecognizer shadow = recognizer();
        assertEquals("zh-CN", shadow.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        shadow.triggerOnReadyForSpeech(new Bundle());
        shadow.triggerOnPartialResults(results("你好"));
        shadow.triggerOnResults(results("你好世界", "你好视界"));

        JSONObject result = data(id);
        assertEquals("你好世界", result.getString("text"));
        assertEquals("你好世界\u0001你好视界", result.getString("alternatives"));
        List<JSONObject> events = events("BojiSpeech");
        assertEquals("ready", events.get(0).getString("event"));
        assertEquals("partial", events.get(1).getString("event"));
        assertEquals("你好", events.get(1).getString("text"));
        assertEquals("result", events.get(2).getString("event"));
        assertTrue(shadow.isDestroyed());
    }

    @Test
    public void startRejectsErrorsAndRetriesBusy() throws Exception {
        assertEquals("NO_PERMISSION", errorCode(post("BojiSpeech", "start", new JSONObject())));
        grantMicrophone();
        assertEquals("UNAVAILABLE", errorCode(post("BojiSpeech", "start", new JSONObject())));
        installRecognitionService();

        String noMatch = start("zh");
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("NO_MATCH", errorCode(noMatch));
        assertEquals("error", events("BojiSpeech").get(0).getString("event"));

        // BUSY：先后隔 500ms、900ms 各重试一次，第三次才报错
        String busy = start("en");
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        idle(900);
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        idle(1300);
        assertNotSame(second, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNull(reply(busy));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        assertEquals("BUSY", errorCode(busy));
    }

    @Test
    public void stopThenCancel() throws Exception {
        grantMicrophone();
        installRecognitionService();
        String started = start("zh");
        // SDK 35 的识别器是个代理，真正干活的是它的 mDelegate
        StopRecordingRecognizer listening = Shadow.extract(
                ReflectionHelpers.getField(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "mDelegate"));
        assertNotNull(data(post("BojiSpeech", "stop", new JSONObject())));
        assertTrue(listening.stopped);
        assertNull("stop 不结束 start，等引擎出结果", reply(started));

        String cancelled = start("zh");
        ShadowSpeechRecognizer shadow = recognizer();
        assertNotNull(data(post("BojiSpeech", "cancel", new JSONObject())));
        assertEquals("SUPERSEDED", errorCode(started));
        assertEquals("CANCELLED", errorCode(cancelled));
        assertTrue(shadow.isDestroyed());
    }
}
