// Capacitor 的替身（stand-in）：只含本应用调用到的成员。
package com.getcapacitor;

import org.json.JSONObject;

/** 网页的一次调用：读参数，把结果或错误回给网页 */
public class PluginCall {

    private final Bridge bridge;
    private final String callbackId;
    private final JSONObject options;

    PluginCall(Bridge bridge, String callbackId, JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.options = options;
    }

    /**
     * A number or boolean under the key gives defaultValue in this stub, whereas Capacitor returns
     * it converted to text.
     */
    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        bridge.sendToPage(new JSObject().put("callbackId", callbackId).put("success", true).put("data", data));
    }

    public void reject(String message, String code) {
        JSObject error = new JSObject().put("message", message).put("code", code);
        bridge.sendToPage(new JSObject().put("callbackId", callbackId).put("success", false).put("error", error));
    }
}
