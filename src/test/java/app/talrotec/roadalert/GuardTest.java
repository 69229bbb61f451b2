/*
 * Exercises the Guard plugin and GuardService. It checks file writes for hazards and tracker
 * settings, and the foreground service with its wake lock and location listener. It also checks
 * warnings spoken and notified as simulated GPS fixes approach hazards, mute and stop, state and
 * permission replies, and position pings posted to a local TrackerStub. Plugin calls only send
 * intents, so deliver() must be called after each call that sends one. end() destroys the service
 * and stops the tracker so no listener or socket carries over into the next test.
 */
package app.talrotec.roadalert;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.TrackerStub;

// GuardService reads System.currentTimeMillis, which Robolectric's clock drives only in
// instrumented classes.
@Config(instrumentedPackages = "app.talrotec.roadalert")
public class GuardTest extends BridgeTest {
  /**
   * Fixes and hazards lie on a north-south line through LAT, LON, using a fixed metres per degree
   * of latitude: north(1900) gives LAT + 1900 / 110850, about LAT + 0.01714.
   */
  private static final double LAT = 30.0444, LON = 31.2357, METRES_PER_DEGREE = 110_850;
  // ahead: a camera at 1900 m and a pothole at 3500 m; a bump behind and a checkpoint off the line
  private static final String HAZARDS = "[['a','camera'," + north(1900) + "," + LON + "],['b','pothole'," + north(3500)
      + "," + LON + "],['c','bump'," + north(-1500) + "," + LON + "],['d','checkpoint'," + north(1500) + "," + (LON + 0.0104) + "]]";

  private ServiceController<GuardService> guard;
  private TrackerStub tracker;

  private static double north(double metres) { return LAT + metres / METRES_PER_DEGREE; }

  @Before
  public void start() {
    // A fixed wall clock lets ping timestamps and lastAt be compared exactly against
    // ShadowSystem.currentTimeMillis.
    SystemClock.setCurrentTimeMillis(1_780_000_000_000L);
    // pingsSent and lastPingErr are static and would otherwise carry counts and errors from
    // earlier tests into the await conditions.
    GuardService.pingsSent = 0;
    GuardService.lastPingErr = null;
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    launch();
  }

  @After
  public void end() {
    // Only some tests create a service or a tracker, hence the null checks.
    if (guard != null) guard.destroy();
    if (tracker != null) tracker.stop();
  }

  /** Runs GuardService with the next intent that the app sent it; returns the intent's action. */
  private String deliver() {
    Intent intent = shadowOf(app).getNextStartedService();
    // The service is built only on the first delivery, and later intents go to that same instance
    // as they would to a running service. onInit is fired with SUCCESS on the newest TextToSpeech
    // by hand, because the shadow does not complete initialisation itself.
    if (guard == null) {
      guard = Robolectric.buildService(GuardService.class, intent).create();
      shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }
    // Every delivery uses start id 1; the returned action lets tests assert which intent the app
    // sent.
    guard.withIntent(intent).startCommand(0, 1);
    return intent.getAction();
  }

  private void startGuard(String options) throws Exception {
    assertTrue(data("Guard", "start", options).getBoolean("started"));
    deliver();
  }

  /** One second on, a GPS fix the given metres north of the start, heading north at that speed. */
  private void fix(double metres, float speed) {
    // Advances one second before each fix, so consecutive fixes are one second apart; the fix's
    // elapsed realtime is read after that advance.
    idleFor(1_000);
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(north(metres));
    l.setLongitude(LON);
    l.setSpeed(speed);
    l.setBearing(0);
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    // Idling runs the work posted by the location callback before the test reads notifications or
    // speech.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Notification alert() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GuardService.ID_ALERT); }

  private String alertText() { return alert().extras.getString(Notification.EXTRA_TEXT); }

  private String spoken() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText(); }

  private String file(String name) throws Exception { return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "UTF-8"); }

  private JSONObject track() throws Exception { return data("Guard", "state", "{}").getJSONObject("track"); }

  @Test
  public void trackCfgWritesTheTrackerSettings() throws Exception {
    // trackCfg needs no running service; it only writes track.json with the given server and code.
    assertTrue(data("Guard", "trackCfg", "{server:'http://127.0.0.1:8099', code:'CAR7'}").getBoolean("saved"));
    JSONObject cfg = new JSONObject(file("track.json"));
    assertEquals("http://127.0.0.1:8099", cfg.getString("server"));
    assertEquals("CAR7", cfg.getString("code"));
  }

  @Test
  public void startWritesTheFilesAndRunsTheServiceInTheForeground() throws Exception {
    startGuard("{hazards:[['a','camera',30.1,31.2]], track:{server:'http://127.0.0.1:8099', code:'CAR7'}}");
    // haz.json must equal the hazards array exactly as JSONArray serialises it.
    assertEquals(new JSONArray("[['a','camera',30.1,31.2]]").toString(), file("haz.json"));
    assertEquals("CAR7", new JSONObject(file("track.json")).getString("code"));
    assertTrue(GuardService.running);
    assertEquals(GuardService.ID_RUN, shadowOf(guard.get()).getLastForegroundNotificationId());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // Exactly one location listener is registered by the start.
    assertEquals(1, shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
  }

  @Test
  public void updateRewritesTheHazardsAndTheRunningServiceReloadsThem() throws Exception {
    startGuard("{hazards:[['a','camera'," + north(1900) + "," + LON + "]]}");
    // update rewrites haz.json and also sends ACTION_RELOAD to the running service; the first fix
    // after delivery must give the alert text for the new pothole, not for the camera the service
    // started with.
    data("Guard", "update", "{hazards:[['n','pothole'," + north(1500) + "," + LON + "]]}");
    assertTrue(file("haz.json").contains("pothole"));
    assertEquals(GuardService.ACTION_RELOAD, deliver());
    fix(0, 20);
    assertEquals("حفرة بعد ألفين متر", alertText());
  }

  @Test
  public void movingTowardHazardsWarnsAtEachRing() throws Exception {
    startGuard("{hazards:" + HAZARDS + "}");
    fix(0, 20); // the bump behind and the checkpoint off the line are nearer, yet not announced
    assertEquals("كاميرا رادار بعد ألفين متر", alertText());
    // The first fix, at 0 m heading north at 20 m/s, must pick the camera 1900 m ahead even though
    // nearer hazards exist behind and off the line. The alert also needs a large icon and must
    // request transient may-duck audio focus.
    assertNotNull(alert().getLargeIcon());
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);
    idleFor(15_200); // the siren plays first
    assertNull(spoken());
    idleFor(200);
    assertEquals("خلي بالك، احنا داخلين على كاميرا بعد ألفين متر", spoken());
    idleFor(24_000);
    // Within 24 s of the first words, six phrases in all have been spoken for the camera.
    assertEquals(6, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size());
    // Fixes at 1000 and 1450 m leave 900 and 450 m to the camera, and the alert text changes at
    // each of those rings.
    fix(1000, 20);
    assertEquals("كاميرا رادار بعد ألف متر", alertText());
    fix(1450, 20);
    assertEquals("كاميرا رادار بعد خمسمية متر", alertText());
    fix(1800, 20); // no siren for a pothole: the words come at once
    assertEquals("حفرة بعد ألفين متر", alertText());
    assertEquals("يا كابتن، خلي بالك، في حفرة بعد ألفين متر", spoken());
    // The alert times out: 8800 ms after the pothole fix, its notification is gone and audio focus
    // has been abandoned.
    idleFor(8_800);
    assertNull(alert());
    assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
  }

  @Test
  public void muteStopsTheRunningAlert() throws Exception {
    startGuard("{hazards:" + HAZARDS + "}");
    fix(0, 20);
    // The alert's first action carries ACTION_MUTE, so its notification button and the plugin's
    // mute call reach the service with the same action.
    assertEquals(GuardService.ACTION_MUTE, shadowOf(alert().actions[0].actionIntent).getSavedIntent().getAction());
    data("Guard", "mute", "{}");
    assertEquals(GuardService.ACTION_MUTE, deliver());
    assertNull(alert());
    // A whole minute later nothing has been spoken, so mute also cancels the pending
    // siren-then-speech sequence, whose words were due after about 15 s.
    idleFor(60_000);
    assertNull(spoken());
    assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
  }

  @Test
  public void pingsReachTheTrackerAtTheirPace() throws Exception {
    tracker = new TrackerStub(0);
    startGuard("{hazards:[], track:{server:'" + tracker.address() + "', code:'CAR7'}}");
    // The first 25 m/s fix must ping at once with the start position, speed "90" (25 m/s × 3.6 =
    // 90 km/h) and ts equal to the wall clock at that fix; state must then show ok, n = 1 and
    // lastAt.
    fix(0, 25);
    long first = ShadowSystem.currentTimeMillis();
    await(() -> GuardService.pingsSent == 1);
    Map<String, String> car = tracker.vehicles.get("CAR7");
    assertEquals(LAT, Double.parseDouble(car.get("lat")), 1e-9);
    assertEquals(LON, Double.parseDouble(car.get("lon")), 1e-9);
    assertEquals("90", car.get("speed"));
    assertEquals(String.valueOf(first), car.get("ts"));
    JSONObject track = track();
    assertTrue(track.getBoolean("ok"));
    assertEquals(1, track.getInt("n"));
    assertEquals(first, track.getLong("lastAt"));

    // Taking the first fix at t, the fixes land at t + 29 s and t + 30 s, and only the second
    // pings, so lastPingAt = first + 30 000. The slow fixes land at t + 149 s and t + 150 s, 120 s
    // after the last ping, so lastPingAt = first + 150 000.
    idleFor(28_000); // moving: every 30 s, so the fix at 29 s sends nothing
    fix(700, 25);
    fix(725, 25);
    await(() -> GuardService.pingsSent == 2);
    assertEquals(first + 30_000, GuardService.lastPingAt);
    idleFor(118_000); // slow: every 120 s
    fix(725, 1);
    fix(725, 1);
    await(() -> GuardService.pingsSent == 3);
    assertEquals(first + 150_000, GuardService.lastPingAt);
  }

  @Test
  public void failedPingsShowTheirErrorInState() throws Exception {
    tracker = new TrackerStub(0);
    startGuard("{hazards:[], track:{server:'" + tracker.address() + "/old', code:'CAR7'}}");
    fix(0, 25);
    // The test expects the path under /old to fail with err "HTTP 404" in state. After the stub is
    // stopped, the next ping comes due 31 s after the first fix; its connection fails and
    // lastPingErr becomes "ConnectException".
    await(() -> GuardService.lastPingErr != null);
    assertFalse(track().getBoolean("ok"));
    assertEquals("HTTP 404", track().getString("err"));
    tracker.stop();
    idleFor(30_000);
    fix(750, 25);
    await(() -> "ConnectException".equals(GuardService.lastPingErr));
    assertFalse(track().getBoolean("ok"));
  }

  private void assertShutDown(GuardService service) throws Exception {
    // Shutdown is checked as a whole and shared by the stop call and the idle timeout. The exit
    // post must reach the tracker, and the service must also leave the foreground, stop itself,
    // drop its location listener and release its wake lock.
    await(() -> !tracker.vehicles.containsKey("CAR7")); // the exit post
    assertFalse(GuardService.running);
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void stopSendsTheExitAndEndsTheService() throws Exception {
    tracker = new TrackerStub(0);
    startGuard("{hazards:[], track:{server:'" + tracker.address() + "', code:'CAR7'}}");
    fix(0, 25);
    await(() -> tracker.vehicles.containsKey("CAR7"));
    Notification running = shadowOf(guard.get()).getLastForegroundNotification();
    // The running notification's first action carries ACTION_STOP, the same action the plugin's
    // stop sends.
    assertEquals(GuardService.ACTION_STOP, shadowOf(running.actions[0].actionIntent).getSavedIntent().getAction());
    data("Guard", "stop", "{}");
    assertEquals(GuardService.ACTION_STOP, deliver());
    assertShutDown(guard.get());
  }

  @Test
  public void standingStillFor25MinutesEndsTheService() throws Exception {
    tracker = new TrackerStub(0);
    startGuard("{hazards:[], track:{server:'" + tracker.address() + "', code:'CAR7'}}");
    // The fix exactly 25 minutes after the first still-standing fix sends the second ping and
    // leaves the service running; only the fix one second after that ends the service.
    fix(0, 0);
    idleFor(25 * 60_000 - 1_000);
    fix(0, 0); // 25 minutes still
    await(() -> GuardService.pingsSent == 2);
    assertTrue(GuardService.running);
    fix(0, 0);
    assertShutDown(guard.get());
  }

  @Test
  public void stateFollowsPermissionsBatteryAndService() throws Exception {
    JSONObject s = data("Guard", "state", "{}");
    assertTrue(s.getBoolean("loc"));
    // At the start only foreground location is granted, so loc is true and bg, notif, battery and
    // running are all false; brand joins manufacturer and model with a space.
    assertFalse(s.getBoolean("bg") || s.getBoolean("notif") || s.getBoolean("battery") || s.getBoolean("running"));
    assertEquals(Build.MANUFACTURER + " " + Build.MODEL, s.getString("brand"));
    shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION, POST_NOTIFICATIONS);
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    startGuard("{hazards:[]}");
    s = data("Guard", "state", "{}");
    assertTrue(s.getBoolean("bg") && s.getBoolean("notif") && s.getBoolean("battery") && s.getBoolean("running"));
  }

  @Test
  public void askPromptsThenAnswersWithTheState() throws Exception {
    // ask with step loc requests fine and coarse location together and answers only after the
    // prompt's result, with the whole state including track. The results {0, 0} are
    // PERMISSION_GRANTED, and the shadow grants are set beforehand so the state read afterwards
    // sees them.
    shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    String id = send("Guard", "ask", "{step:'loc'}");
    ShadowActivity.PermissionsRequest prompt = prompt();
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, prompt.requestedPermissions);
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {0, 0});
    JSONObject state = reply(id).getJSONObject("data");
    assertTrue(state.getBoolean("loc"));
    assertTrue(state.has("track"));

    // The battery step opens the ignore-optimisations screen for this package, and an unknown step
    // succeeds with empty data.
    data("Guard", "ask", "{step:'battery'}");
    Intent screen = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, screen.getAction());
    assertEquals("package:" + app.getPackageName(), screen.getDataString());
    assertEquals(0, data("Guard", "ask", "{step:'other'}").length());
  }
}
