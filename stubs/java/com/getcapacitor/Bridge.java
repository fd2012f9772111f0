// Stand-in for Capacitor's Android runtime (not served here): holds the plugins of an activity,
// calls their @PluginMethod methods by name and passes their events to one listener.
package com.getcapacitor;

import android.content.Context;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
  /** Receives every event a plugin sends with notifyListeners. */
  public interface EventListener {
    void onEvent(String pluginName, String eventName, JSObject data);
  }

  private final Context context;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private volatile EventListener eventListener;

  Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) {
    this.context = context;
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugin.name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
        plugins.put(plugin.name, plugin);
        plugin.load();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
      }
    }
  }

  public Context getContext() {
    return context;
  }

  public void setEventListener(EventListener listener) {
    eventListener = listener;
  }

  void notifyListener(String pluginName, String eventName, JSObject data) {
    EventListener listener = eventListener;
    if (listener != null) listener.onEvent(pluginName, eventName, data);
  }

  /** Calls pluginName.methodName(data); the result goes to the handler. */
  public void call(String pluginName, String methodName, JSObject data, PluginCall.ResultHandler handler) {
    PluginCall call = new PluginCall(data, handler);
    Plugin plugin = plugins.get(pluginName);
    Method method = null;
    try {
      if (plugin != null) method = plugin.getClass().getMethod(methodName, PluginCall.class);
    } catch (NoSuchMethodException e) {
      // Reported below.
    }
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      call.reject(pluginName + "." + methodName + " is not implemented");
      return;
    }
    try {
      // The method runs synchronously on the caller's thread in this stub, unlike Capacitor, which
      // posts each plugin call to its own background plugin thread; a plugin that resolves later
      // still hands its result to the handler from whatever thread it resolves on.
      method.invoke(plugin, call);
    } catch (InvocationTargetException e) {
      call.reject(String.valueOf(e.getCause()));
    } catch (IllegalAccessException e) {
      call.reject(e.toString());
    }
  }

  void destroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
  }
}
