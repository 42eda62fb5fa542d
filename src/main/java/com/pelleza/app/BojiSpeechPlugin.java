package com.pelleza.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 系统语音识别插件（BojiSpeech）。
 *
 * 策略：
 *   1. 每一次启动前，先静默销毁旧实例，再延迟 400ms 新建新实例启动，留出一点缓冲时间释放录音麦克风；
 *   2. 出错一律回调单次 reject；BUSY 自动最多重试两次。
 */
@CapacitorPlugin(
        name = "BojiSpeech",
        permissions = {
                @Permission(
                        alias = "microphone",
                        strings = { Manifest.permission.RECORD_AUDIO }
                )
        }
)
public class BojiSpeechPlugin extends Plugin {

    private SpeechRecognizer recognizer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PluginCall pendingCall;
    private String lastLang = "zh-CN";
    private int busyRetry = 0;
    private static final long RELEASE_DELAY_MS = 400L; // 释放录音麦克时间

    @Override
    protected void handleOnDestroy() {
        handler.removeCallbacksAndMessages(null);
        destroyRecognizerNow();
        super.handleOnDestroy();
    }

    /** 查询本机语音识别服务是否可用 */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        boolean avail = SpeechRecognizer.isRecognitionAvailable(getContext());
        ret.put("available", avail);
        ret.put("hasPermission", getPermissionState("microphone") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        requestPermissionForAlias("microphone", call, "permCallback");
    }

    @PermissionCallback
    private void permCallback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", getPermissionState("microphone") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    /**
     * 启动一次语音识别。结果通过 resolve 给 { text, alternatives } 返回。
     * 每次启动前，先静默销毁上一次的 recognizer，再延迟新建再启动。
     */
    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("未授予麦克风权限", "NO_PERMISSION");
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("这台手机没有可用的语音识别服务", "UNAVAILABLE");
            return;
        }
        // 被新的请求取代：把上一个待处理的 pendingCall 告诉旧的 “已取代”
        if (pendingCall != null) {
            try {
                pendingCall.reject("被新的识别请求取代", "SUPERSEDED");
            } catch (Exception ignored) {}
            pendingCall = null;
        }
        lastLang = call.getString("lang", "zh-CN");
        pendingCall = call;
        busyRetry = 0;
        // 每次启动前，先把上一个 recognizer 销毁，延迟 400ms，再创建新 recognizer 启动，给录音麦克时间释放。
        getActivity().runOnUiThread(() -> {
            handler.removeCallbacksAndMessages(null);
            destroyRecognizerNow();
            handler.postDelayed(() -> createAndStart(lastLang), RELEASE_DELAY_MS);
        });
    }

    /** 兜底：4 秒内引擎仍未就绪，换个引擎实例再来一次（最多两次），仍不行就按 BUSY 报错 */
    private void armSilentRetry() {
        handler.postDelayed(() -> {
            if (pendingCall == null) return;
            if (busyRetry >= 2) {
                rejectPending("BUSY", "识别服务忙，请稍后");
                destroyRecognizerNow();
                return;
            }
            busyRetry++;
            try { destroyRecognizerNow(); } catch (Exception ignored) {}
            handler.postDelayed(() -> createAndStart(lastLang), RELEASE_DELAY_MS);
        }, 4000L);
    }

    private void createAndStart(String lang) {
        if (pendingCall == null) return; // 已被 cancel/完成
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            rejectPending("UNAVAILABLE", "这台手机没有可用的语音识别服务");
            return;
        }
        try {
            destroyRecognizerNow();
            recognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
            recognizer.setRecognitionListener(listener);
            recognizer.startListening(buildIntent(lang));
            armSilentRetry(); // 引擎未就绪兜底
        } catch (Exception e) {
            rejectPending("START_FAILED", String.valueOf(e.getMessage()));
        }
    }

    private Intent buildIntent(String lang) {
        Locale locale = Locale.getDefault();
        if (lang != null && lang.toLowerCase(Locale.ROOT).startsWith("zh")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        }
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, locale.toLanguageTag());
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
        // 说完话静默 1.5 秒就结束识别
        i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L);
        i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L);
        return i;
    }

    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {
            // 引擎真正起来了，取消兜底重试计时器
            handler.removeCallbacksAndMessages(null);
            emit("ready", null);
        }
        @Override public void onBeginningOfSpeech() { emit("speechStart", null); }
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onBufferReceived(byte[] buffer) { }
        @Override public void onEndOfSpeech() { emit("speechEnd", null); }
        @Override public void onError(int error) {
            if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY && busyRetry < 2 && pendingCall != null) {
                busyRetry++;
                // 第一次 500ms，第二次 900ms。
                long delay = (busyRetry == 1) ? 500L : 900L;
                handler.removeCallbacksAndMessages(null); // 旧实例的兜底计时作废，新实例会重新计时
                handler.postDelayed(() -> {
                    destroyRecognizerNow();
                    handler.postDelayed(() -> createAndStart(lastLang), RELEASE_DELAY_MS);
                }, delay);
                return;
            }
            // 统一单次回调报错：code + 可读 message 一起带到 JS。
            String code = mapError(error);
            String msg = describeError(error);
            rejectPending(code, msg);
            // 同时放一份 error 事件到 speechState 流。
            JSObject data = new JSObject();
            data.put("event", "error");
            data.put("code", code);
            data.put("message", msg);
            notifyListeners("speechState", data);
            destroyRecognizerNow();
        }
        @Override public void onResults(Bundle results) {
            ArrayList<String> res = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String best = (res != null && !res.isEmpty()) ? res.get(0) : "";
            JSObject ret = new JSObject();
            ret.put("text", best);
            // alternatives
            if (res != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < res.size(); i++) { if (i > 0) sb.append('\u0001'); sb.append(res.get(i)); }
                ret.put("alternatives", sb.toString());
            }
            if (pendingCall != null) {
                pendingCall.resolve(ret);
                pendingCall = null;
            }
            emit("result", best);
            // 跟着清理。
            destroyRecognizerNow();
        }
        @Override public void onPartialResults(Bundle partialResults) {
            ArrayList<String> res = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String partial = (res != null && !res.isEmpty()) ? res.get(0) : "";
            JSObject data = new JSObject();
            data.put("event", "partial");
            data.put("text", partial);
            notifyListeners("speechState", data);
        }
        @Override public void onEvent(int eventType, Bundle params) { }
    };

    private void emit(String event, String text) {
        JSObject data = new JSObject();
        data.put("event", event);
        if (text != null) data.put("text", text);
        notifyListeners("speechState", data);
    }

    private void rejectPending(String code, String message) {
        PluginCall c = pendingCall;
        if (c != null) {
            try { c.reject(message, code); } catch (Exception ignored) {}
            pendingCall = null;
        }
    }

    /** 主动停止，让引擎出结果 */
    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (recognizer != null) {
                try { recognizer.stopListening(); } catch (Exception ignored) {}
            }
        });
        call.resolve();
    }

    /** 取消：连 pendingCall 一起关掉，不再回调 */
    @PluginMethod
    public void cancel(PluginCall call) {
        rejectPending("CANCELLED", "已取消");
        busyRetry = 0;
        handler.removeCallbacksAndMessages(null);
        getActivity().runOnUiThread(this::destroyRecognizerNow);
        call.resolve();
    }

    /**
     * 静默销毁：先 cancel 把引擎状态拉回干净，再 destroy 释放引擎。
     */
    private void destroyRecognizerNow() {
        if (recognizer != null) {
            try { recognizer.cancel(); } catch (Exception ignored) {}
            try { recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
    }

    private String mapError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "NETWORK_TIMEOUT";
            case SpeechRecognizer.ERROR_NETWORK:         return "NETWORK";
            case SpeechRecognizer.ERROR_AUDIO:           return "AUDIO";
            case SpeechRecognizer.ERROR_SERVER:          return "SERVER";
            case SpeechRecognizer.ERROR_CLIENT:          return "CLIENT";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:  return "SPEECH_TIMEOUT";
            case SpeechRecognizer.ERROR_NO_MATCH:        return "NO_MATCH";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "BUSY";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "NO_PERMISSION";
            default: return "UNKNOWN";
        }
    }

    private String describeError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "网络超时";
            case SpeechRecognizer.ERROR_NETWORK:         return "网络异常";
            case SpeechRecognizer.ERROR_AUDIO:           return "录音出错";
            case SpeechRecognizer.ERROR_SERVER:          return "识别服务出错";
            case SpeechRecognizer.ERROR_CLIENT:          return "客户端错误";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:  return "没有检测到说话";
            case SpeechRecognizer.ERROR_NO_MATCH:        return "没有听清，请再说一次";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "识别服务忙，请稍后";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "未授予麦克风权限";
            default: return "识别失败";
        }
    }
}
