/*
 * Reports Bluetooth ACL connect and disconnect broadcasts to the web layer as 'bt' events and
 * answers status, paired-device and permission queries. load registers a receiver for the two ACL
 * actions, and handleOnDestroy unregisters it. The receiver compares each event's device address
 * against targetAddr, which setTarget writes and clearTarget resets, so those calls change how
 * later events are flagged. status, paired and connectedDevices all check hasBtPermission first
 * and fall back to empty or false results when it is missing or a query throws.
 */
package app.talrotec.roadalert;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;
import java.util.Set;

// ═══════════════════════════════════════════════════════════════════
//  BtAutoPlugin — Bluetooth cihazlarının ACL bağlantı/kopma olaylarını
//  web tarafına iter.
//
//  Olay (listener 'bt'):
//   { connected, match, address, name, ts }
//   connected = bağlandı mı (değilse koptu)
//   match     = cihaz adresi hedef cihaz ile eşleşiyor mu
//
//  Hedef cihaz: web tarafı setTarget ile yazar.
//
//  İZİN: BLUETOOTH_CONNECT (Android 12+).
// ═══════════════════════════════════════════════════════════════════
@CapacitorPlugin(
  name = "BtAuto",
  permissions = { @Permission(alias = "bt", strings = { Manifest.permission.BLUETOOTH_CONNECT }) }
)
public class BtAutoPlugin extends Plugin {

  // Null when registration failed or after destroy, which tells handleOnDestroy whether there is
  // anything to unregister.
  private BroadcastReceiver rx;
  // Compared case-insensitively with each event's address; null means no event can report match as
  // true.
  private String targetAddr = null;
  private String targetName = null;

  @Override public void load() {
    rx = new BroadcastReceiver() {
      @Override public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String a = intent.getAction();
        if (a == null) return;
        BluetoothDevice d = null;
        // Any exception while reading the extra is swallowed and leaves d null, so the event is
        // still sent with null address and name.
        try { d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); } catch (Exception ignored) {}
        String addr = safeAddress(d), name = safeName(d);
        // The filter holds only the connected and disconnected ACL actions, so anything that is
        // not ACL_CONNECTED is reported as a disconnect.
        boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(a);
        // For example, a target of "aa:bb:cc:dd:ee:ff" matches a device address
        // "AA:BB:CC:DD:EE:FF"; a null target or a null address gives false.
        boolean match = (targetAddr != null) && (addr != null) && targetAddr.equalsIgnoreCase(addr);
        JSObject o = new JSObject();
        o.put("connected", connected);
        o.put("match", match);
        o.put("address", addr);
        o.put("name", name);
        o.put("ts", System.currentTimeMillis());
        notifyListeners("bt", o);
      }
    };
    IntentFilter f = new IntentFilter();
    f.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    f.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    // If registration throws, rx is reset to null so the destroy path does not try to unregister a
    // receiver that was never registered.
    try {
      // The flag-taking overload with RECEIVER_NOT_EXPORTED is used only from API 33; older
      // versions use the plain overload.
      if (Build.VERSION.SDK_INT >= 33)
        getContext().registerReceiver(rx, f, Context.RECEIVER_NOT_EXPORTED);
      else getContext().registerReceiver(rx, f);
    } catch (Exception e) { rx = null; }
  }

  @Override protected void handleOnDestroy() {
    if (rx != null) { try { getContext().unregisterReceiver(rx); } catch (Exception ignored) {} rx = null; }
    super.handleOnDestroy();
  }

  // Both getters return null for a null device or when the platform call throws, for instance a
  // SecurityException without BLUETOOTH_CONNECT.
  private static String safeAddress(BluetoothDevice d) { if (d == null) return null; try { return d.getAddress(); } catch (Exception e) { return null; } }
  private static String safeName(BluetoothDevice d) { if (d == null) return null; try { return d.getName(); } catch (Exception e) { return null; } }

  private boolean hasBtPermission() {
    // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions count as
    // granted.
    if (Build.VERSION.SDK_INT < 31) return true;
    try { return getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED; }
    catch (Exception e) { return false; }
  }

  private JSObject deviceObj(BluetoothDevice d) {
    JSObject o = new JSObject();
    o.put("address", safeAddress(d));
    o.put("name", safeName(d));
    return o;
  }

  private JSArray connectedDevices() {
    JSArray arr = new JSArray();
    if (!hasBtPermission()) return arr;
    try {
      BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
      if (bm == null) return arr;
      BluetoothAdapter ad = bm.getAdapter();
      if (ad == null) return arr;
      // Only the GATT profile is queried, so classic connections that appear in the ACL events do
      // not show up in this list.
      List<BluetoothDevice> gatt = bm.getConnectedDevices(BluetoothProfile.GATT);
      if (gatt != null) for (BluetoothDevice d : gatt) arr.put(deviceObj(d));
    } catch (Exception ignored) {}
    return arr;
  }

  /* web çağrımı: anlık durum
     { supported, enabled, permission, targetAddress, targetName, connected: [{address,name}] } */
  @PluginMethod public void status(PluginCall call) {
    JSObject r = new JSObject();
    boolean sup = false, en = false;
    try {
      // Each failure inside this block leaves both flags false instead of failing the call.
      BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
      sup = a != null; en = a != null && a.isEnabled();
    } catch (Exception ignored) {}
    r.put("supported", sup); r.put("enabled", en);
    r.put("permission", hasBtPermission());
    r.put("targetAddress", targetAddr); r.put("targetName", targetName);
    r.put("connected", connectedDevices());
    call.resolve(r);
  }

  /* eşleşmiş cihazlar (izinliyse) */
  @PluginMethod public void paired(PluginCall call) {
    JSObject r = new JSObject();
    r.put("permission", hasBtPermission());
    JSArray arr = new JSArray();
    // Without permission the call still resolves, with an empty devices array and permission
    // false.
    if (hasBtPermission()) {
      try {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> s = (a == null) ? null : a.getBondedDevices();
        if (s != null) for (BluetoothDevice d : s) arr.put(deviceObj(d));
      } catch (Exception ignored) {}
    }
    r.put("devices", arr);
    call.resolve(r);
  }

  /* web hedef cihazı yazar: {address,name} */
  @PluginMethod public void setTarget(PluginCall call) {
    // getString returns null for a missing key, so calling setTarget without an address disables
    // matching just as clearTarget does.
    targetAddr = call.getString("address");
    targetName = call.getString("name");
    JSObject r = new JSObject(); r.put("targetAddress", targetAddr); r.put("targetName", targetName);
    call.resolve(r);
  }
  @PluginMethod public void clearTarget(PluginCall call) {
    targetAddr = null; targetName = null;
    JSObject r = new JSObject(); r.put("cleared", true);
    call.resolve(r);
  }

  @PluginMethod public void requestBt(PluginCall call) {
    if (hasBtPermission()) {
      JSObject r = new JSObject(); r.put("permission", true); call.resolve(r); return;
    }
    // If permission is missing, Capacitor holds the call and hands it to btPerm after the user
    // answers.
    requestPermissionForAlias("bt", call, "btPerm");
  }

  @PermissionCallback private void btPerm(PluginCall call) {
    JSObject r = new JSObject();
    // The permission is checked again here rather than assumed from the prompt, so a denial
    // resolves with false instead of rejecting.
    r.put("permission", hasBtPermission());
    call.resolve(r);
  }
}
