// Capacitor 的替身（stand-in）：只含本应用调用到的成员。
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** 不抛受检异常的 JSONObject */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, double value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, Object value) {
        return set(key, value);
    }

    private JSObject set(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // A failing put throws here, while Capacitor's JSObject ignores the error and returns
            // itself.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
