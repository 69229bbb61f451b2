/*
 * Hands hazard and tracking data from the web layer to GuardService and controls that service.
 * Data goes through app-private files, haz.json and track.json, which are written before the
 * service is started or told to reload, and a failed write rejects the call. Commands travel as
 * intents carrying action constants from GuardService, and its static running flag decides whether
 * reload and mute are sent. state combines permission, battery and device facts with ping counters
 * from GuardService; ask requests one permission step at a time and finishes through permCb, which
 * answers with state.
 */
package app.talrotec.roadalert;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.FileOutputStream;

/**
 * The aliases group runtime permissions so the bridge can check and request them by name.
 */
@CapacitorPlugin(
    name = "Guard",
    permissions = {
        @Permission(alias = "loc", strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }),
        @Permission(alias = "bg", strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }),
        @Permission(alias = "notif", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class GuardPlugin extends Plugin {

  // hazard listesini servise dosya yoluyla aktar
  private boolean saveHazards(JSArray arr) {
    // MODE_PRIVATE replaces the file rather than appending. Returns false when the write failed.
    try (FileOutputStream fos = getContext().openFileOutput("haz.json", Context.MODE_PRIVATE)) {
      // The array is serialized as JSON text and encoded as UTF-8 bytes.
      fos.write(arr.toString().getBytes("UTF-8"));
      return true;
    } catch (Exception e) { return false; }
  }

  // uyum pingi config'i
  private boolean saveTrack(JSObject cfg) {
    try (FileOutputStream fos = getContext().openFileOutput("track.json", Context.MODE_PRIVATE)) {
      fos.write(cfg.toString().getBytes("UTF-8"));
      return true;
    } catch (Exception e) { return false; }
  }

  @PluginMethod
  public void trackCfg(PluginCall call) {
    JSObject cfg = new JSObject();
    // Missing keys are stored as empty strings, so the file always holds both fields.
    cfg.put("server", call.getString("server", ""));
    cfg.put("code",   call.getString("code", ""));
    if (!saveTrack(cfg)) { call.reject("save failed"); return; }
    JSObject r = new JSObject(); r.put("saved", true); call.resolve(r);
  }

  @PluginMethod
  public void start(PluginCall call) {
    // A missing hazards key writes an empty array, which replaces any earlier list.
    JSArray haz = call.getArray("hazards", new JSArray());
    if (!saveHazards(haz)) { call.reject("save failed"); return; }
    JSObject cfg = call.getObject("track");
    // The track object is optional; when it is absent, the existing track.json is left unchanged.
    if (cfg != null && !saveTrack(cfg)) { call.reject("save failed"); return; }
    try {
      Intent i = new Intent(getContext(), GuardService.class);
      // Launched as a foreground service so it can keep running while the app is not in the
      // foreground.
      ContextCompat.startForegroundService(getContext(), i);
      JSObject r = new JSObject(); r.put("started", true); call.resolve(r);
    } catch (Exception e) {
      call.reject("start failed: " + e.getMessage());
    }
  }

  @PluginMethod
  public void update(PluginCall call) {
    // The hazard file is overwritten even when the service is not running; only the reload intent
    // depends on the running flag.
    if (!saveHazards(call.getArray("hazards", new JSArray()))) { call.reject("save failed"); return; }
    // çalışan servisten yeniden yüklemesini iste
    Intent i = new Intent(getContext(), GuardService.class);
    i.setAction(GuardService.ACTION_RELOAD);
    if (GuardService.running) getContext().startService(i);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Intent i = new Intent(getContext(), GuardService.class);
    i.setAction(GuardService.ACTION_STOP);
    // The stop action is sent regardless of the running flag.
    getContext().startService(i);
    call.resolve();
  }

  // çalışan FG servise susturma komutu gönder
  @PluginMethod
  public void mute(PluginCall call) {
    if (GuardService.running) {
      Intent i = new Intent(getContext(), GuardService.class);
      i.setAction(GuardService.ACTION_MUTE);
      getContext().startService(i);
    }
    call.resolve();
  }

  @PluginMethod
  public void state(PluginCall call) {
    Context ctx = getContext();
    JSObject r = new JSObject();
    r.put("loc", getPermissionState("loc") == PermissionState.GRANTED);
    // Background location is a separate permission only from API 29, so earlier versions report
    // true.
    r.put("bg", Build.VERSION.SDK_INT < 29 || getPermissionState("bg") == PermissionState.GRANTED);
    // Notification permission is requested at runtime only from API 33, so earlier versions report
    // true.
    r.put("notif", Build.VERSION.SDK_INT < 33 || getPermissionState("notif") == PermissionState.GRANTED);
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    // Battery optimization exemption exists from API 23; earlier versions report true.
    r.put("battery", Build.VERSION.SDK_INT < 23 || pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
    r.put("running", GuardService.running);
    r.put("brand", Build.MANUFACTURER + " " + Build.MODEL);
    // uyum pingi teşhisi
    JSObject tr = new JSObject();
    // These values are read straight from GuardService's static fields when this call runs.
    tr.put("lastAt", GuardService.lastPingAt);
    tr.put("ok", GuardService.lastPingOk);
    tr.put("err", GuardService.lastPingErr);
    tr.put("n", GuardService.pingsSent);
    r.put("track", tr);
    call.resolve(r);
  }

  @PluginMethod
  public void ask(PluginCall call) {
    // A missing step defaults to "loc".
    String step = call.getString("step", "loc");
    if (step.equals("battery")) {
      try {
        // The direct exemption dialog is tried first; if starting it throws, the general
        // optimization settings screen is opened instead.
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        i.setData(Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
      } catch (Exception e) {
        try {
          Intent i2 = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
          i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getContext().startActivity(i2);
        } catch (Exception ignored) {}
      }
      // Resolves at once with no result, without waiting for the user's choice in settings.
      call.resolve();
      return;
    }
    // On API levels below 29, "bg" skips this branch and the "loc" branch and reaches the empty
    // resolve at the end.
    if (step.equals("bg") && Build.VERSION.SDK_INT >= 29) {
      if (getPermissionState("bg") == PermissionState.GRANTED) { call.resolve(); return; }
      requestPermissionForAlias("bg", call, "permCb");
      return;
    }
    if (step.equals("notif") && Build.VERSION.SDK_INT >= 33) {
      if (getPermissionState("notif") == PermissionState.GRANTED) { call.resolve(); return; }
      requestPermissionForAlias("notif", call, "permCb");
      return;
    }
    if (step.equals("loc")) {
      if (getPermissionState("loc") == PermissionState.GRANTED) { call.resolve(); return; }
      requestPermissionForAlias("loc", call, "permCb");
      return;
    }
    // Unknown steps, and bg or notif on versions that lack them, resolve with no data.
    call.resolve();
  }

  // After any permission prompt, the caller receives the full state object, so it can see each
  // flag at once.
  @PermissionCallback
  private void permCb(PluginCall call) { state(call); }
}
