// Stand-in for Capacitor's Android runtime (not served here): one call from JavaScript, its
// arguments and the handler that receives its result.
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {
  /** Receives the result: the resolved data, or null and the reject message. */
  public interface ResultHandler {
    void onResult(JSObject data, String rejectMessage);
  }

  private final JSObject data;
  private final ResultHandler handler;

  public PluginCall(JSObject data, ResultHandler handler) {
    this.data = data == null ? new JSObject() : data;
    this.handler = handler;
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String defaultValue) {
    return data.isNull(key) ? defaultValue : data.optString(key);
  }

  public Integer getInt(String key, Integer defaultValue) {
    Object value = data.opt(key);
    return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
  }

  public JSArray getArray(String key) {
    JSONArray array = data.optJSONArray(key);
    if (array == null) return null;
    JSArray copy = new JSArray();
    for (int i = 0; i < array.length(); i++) copy.put(array.opt(i));
    return copy;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    handler.onResult(result, null);
  }

  public void reject(String message) {
    handler.onResult(null, message);
  }
}
