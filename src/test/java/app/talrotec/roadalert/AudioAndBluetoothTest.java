/*
 * Checks the AudioState and BtAuto plugins through the bridge against shadowed audio and Bluetooth
 * state. isBusy is probed with music active and with the in-call and in-communication modes.
 * BtAuto is checked for adapter status, bonded devices, a stored target, ACL connect and
 * disconnect broadcasts forwarded to a page listener, and the BLUETOOTH_CONNECT prompt. Each test
 * starts with that permission granted and the activity launched, and the tests that need a denial
 * make it themselves.
 */
package app.talrotec.roadalert;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class AudioAndBluetoothTest extends BridgeTest {
  /**
   * Two bonded devices whose addresses differ only in the last byte, so results can be matched to
   * a name by address suffix.
   */
  private final BluetoothDevice car = device("AA:BB:CC:DD:EE:01", "Car"), phone = device("AA:BB:CC:DD:EE:02", "Phone");

  private static BluetoothDevice device(String address, String name) {
    BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
    shadowOf(d).setName(name);
    return d;
  }

  @Before
  public void start() {
    shadowOf(app).grantPermissions(BLUETOOTH_CONNECT);
    launch();
  }

  /**
   * Also checks ringer and sdk on every reply, against normal ringer mode and the running SDK
   * level, since no test changes them.
   */
  private void assertBusy(boolean busy, boolean music, boolean call, int mode) throws Exception {
    JSONObject r = data("AudioState", "isBusy", "{}");
    assertEquals(busy, r.getBoolean("busy"));
    assertEquals(music, r.getBoolean("music"));
    assertEquals(call, r.getBoolean("call"));
    assertEquals(mode, r.getInt("mode"));
    assertEquals(AudioManager.RINGER_MODE_NORMAL, r.getInt("ringer"));
    assertEquals(Build.VERSION.SDK_INT, r.getInt("sdk"));
  }

  @Test
  public void isBusyWhileMusicPlaysOrACallIsOn() throws Exception {
    AudioManager audio = app.getSystemService(AudioManager.class);
    assertBusy(false, false, false, AudioManager.MODE_NORMAL);
    shadowOf(audio).setIsMusicActive(true);
    assertBusy(true, true, false, AudioManager.MODE_NORMAL);
    shadowOf(audio).setIsMusicActive(false);
    // A call mode alone, with music off, must make both busy and call true; IN_CALL and
    // IN_COMMUNICATION both count.
    audio.setMode(AudioManager.MODE_IN_CALL);
    assertBusy(true, false, true, AudioManager.MODE_IN_CALL);
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    assertBusy(true, false, true, AudioManager.MODE_IN_COMMUNICATION);
  }

  @Test
  public void statusAndPairedListTheAdapterAndBondedDevices() throws Exception {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(car, phone));
    JSONObject status = data("BtAuto", "status", "{}");
    assertTrue(status.getBoolean("supported") && status.getBoolean("enabled") && status.getBoolean("permission"));
    // No ACL broadcast has been sent yet, so the connected list is empty.
    assertEquals(0, status.getJSONArray("connected").length());
    JSONArray devices = data("BtAuto", "paired", "{}").getJSONArray("devices");
    assertEquals(2, devices.length());
    for (int i = 0; i < 2; i++) {
      JSONObject d = devices.getJSONObject(i);
      // The reply's device order is not fixed, so each entry is checked by the suffix of its
      // address.
      assertEquals(d.getString("address").endsWith("01") ? "Car" : "Phone", d.getString("name"));
    }

    // Without the permission, paired still succeeds, but it reports permission false and an empty
    // list instead of failing.
    shadowOf(app).denyPermissions(BLUETOOTH_CONNECT);
    JSONObject denied = data("BtAuto", "paired", "{}");
    assertFalse(denied.getBoolean("permission"));
    assertEquals(0, denied.getJSONArray("devices").length());
  }

  @Test
  public void targetIsStoredThenCleared() throws Exception {
    data("BtAuto", "setTarget", "{address:'AA:BB:CC:DD:EE:01', name:'Car'}");
    JSONObject status = data("BtAuto", "status", "{}");
    assertEquals("AA:BB:CC:DD:EE:01", status.getString("targetAddress"));
    assertEquals("Car", status.getString("targetName"));
    assertTrue(data("BtAuto", "clearTarget", "{}").getBoolean("cleared"));
    status = data("BtAuto", "status", "{}");
    // After clearTarget, status omits both target keys rather than returning them empty.
    assertFalse(status.has("targetAddress") || status.has("targetName"));
  }

  /**
   * Broadcasts the action with the device extra, then waits for the next reply on the listener's
   * callback id. One listener id can be answered many times because reply() removes each script it
   * consumes.
   */
  private JSONObject event(String listener, String action, BluetoothDevice device) throws Exception {
    app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    return reply(listener).getJSONObject("data");
  }

  @Test
  public void aclBroadcastsReachThePageListener() throws Exception {
    // The target is stored in lower case while the device address is upper case, so a match must
    // ignore case; the event reports the device's own upper-case address.
    data("BtAuto", "setTarget", "{address:'aa:bb:cc:dd:ee:01', name:'Car'}");
    String listener = send("BtAuto", "addListener", "{eventName:'bt'}");
    JSONObject e = event(listener, BluetoothDevice.ACTION_ACL_CONNECTED, car);
    assertTrue(e.getBoolean("connected") && e.getBoolean("match"));
    assertEquals("AA:BB:CC:DD:EE:01", e.getString("address"));
    assertEquals("Car", e.getString("name"));
    assertTrue(e.getLong("ts") > 0);
    e = event(listener, BluetoothDevice.ACTION_ACL_DISCONNECTED, phone);
    // A disconnect of a device other than the target reports both connected and match as false.
    assertFalse(e.getBoolean("connected") || e.getBoolean("match"));
    assertEquals("Phone", e.getString("name"));
  }

  @Test
  public void requestBtAnswersAtOnceOrAfterThePrompt() throws Exception {
    // With the permission held, requestBt answers at once. Once it is denied, the call stays open
    // until the prompt's result arrives, and a denied result still yields success with permission
    // false.
    assertTrue(data("BtAuto", "requestBt", "{}").getBoolean("permission"));
    shadowOf(app).denyPermissions(BLUETOOTH_CONNECT);
    String id = send("BtAuto", "requestBt", "{}");
    ShadowActivity.PermissionsRequest prompt = prompt();
    assertArrayEquals(new String[] {BLUETOOTH_CONNECT}, prompt.requestedPermissions);
    activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    JSONObject r = reply(id);
    assertTrue(r.getBoolean("success"));
    assertFalse(r.getJSONObject("data").getBoolean("permission"));
  }
}
