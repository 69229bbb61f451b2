/*
 * Drives the Alarm plugin through the bridge and checks its effects on the shadowed Android
 * services: alarm stream volume, interruption filter, vibration, notifications and AlarmService.
 * Before each test, start() sets a known state: the static running flag is cleared, a default
 * alarm sound is registered with the media player shadow, the alarm volume is 2, policy access is
 * granted and the priority filter is on. From that state, arm can be seen raising each setting and
 * stop can be seen restoring it. armedService() is the shared path for the foreground case, and
 * RefusingForegroundServices swaps in a system that refuses foreground starts so the in-process
 * fallback can be tested.
 */
package app.talrotec.roadalert;

import static android.media.AudioManager.STREAM_ALARM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AlarmTest extends BridgeTest {
  private final AudioManager audio = app.getSystemService(AudioManager.class);
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

  /** A system that refuses to start a foreground service. */
  @Implements(className = "android.app.ContextImpl")
  public static class RefusingForegroundServices extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) { throw new IllegalStateException("not allowed"); }
  }

  @Before
  public void start() {
    // running is static and outlives a test in the same process, so it is reset here; the stop
    // test expects it back at false.
    AlarmService.running = false;
    // Gives the shadow MediaPlayer a known 60 000 ms source for the default alarm URI, so
    // preparing and playing that URI has data behind it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
        new ShadowMediaPlayer.MediaInfo(60_000, 0));
    // A starting volume of 2, below the maximum, lets tests tell a raise to getStreamMaxVolume
    // apart from a restore to 2.
    audio.setStreamVolume(STREAM_ALARM, 2, 0);
    // With policy access granted the app may change the interruption filter; starting from
    // PRIORITY makes both the switch to ALL and the return to PRIORITY observable.
    shadowOf(notifications).setNotificationPolicyAccessGranted(true);
    notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
    launch();
  }

  /**
   * Robolectric does not run started services on its own, so the service is built from the intent
   * the app started and given one onStartCommand with start id 1. Arm must report both armed and
   * service true before that.
   */
  private ServiceController<AlarmService> armedService() throws Exception {
    JSONObject r = data("Alarm", "arm", "{title:'نجدة', body:'عربية واقفة'}");
    assertTrue(r.getBoolean("armed") && r.getBoolean("service"));
    return Robolectric.buildService(AlarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
  }

  /**
   * The full-screen intent must open MainActivity with rescue=true and be the very same
   * PendingIntent as the content intent, so a tap and a full-screen launch land on the same
   * screen.
   */
  private void assertRescueNotification(Notification n) {
    assertEquals(AlarmService.CHANNEL_ID, n.getChannelId());
    assertEquals("نجدة", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("عربية واقفة", n.extras.getString(Notification.EXTRA_TEXT));
    Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("rescue", false));
    assertEquals(n.fullScreenIntent, n.contentIntent);
  }

  private boolean vibrating() { return shadowOf(app.getSystemService(Vibrator.class)).isVibrating(); }

  @Test
  public void statusReportsEveryFieldAndRegistersTheChannel() throws Exception {
    JSONObject s = data("Alarm", "status", "{}");
    // Only presence is checked for each key; the values of most keys depend on the shadowed
    // device.
    for (String key : "sdk notif dnd battery fullScreen alarmVol alarmMax channel bypass playing service brand".split(" ")) {
      assertTrue(key, s.has(key));
    }
    assertTrue(s.getBoolean("dnd") && s.getBoolean("channel"));
    assertEquals(2, s.getInt("alarmVol"));
    assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(AlarmService.CHANNEL_ID).getImportance());
    // Revoking policy access must turn dnd false on the very next status call.
    shadowOf(notifications).setNotificationPolicyAccessGranted(false);
    assertFalse(data("Alarm", "status", "{}").getBoolean("dnd"));
  }

  @Test
  public void fixOpensTheMatchingSettingsScreen() throws Exception {
    String[][] screens = {
        {"dnd", Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS}, {"battery", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
        {"sound", Settings.ACTION_SOUND_SETTINGS}, {"fullscreen", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
        {"notif", Settings.ACTION_APP_NOTIFICATION_SETTINGS}};
    for (String[] screen : screens) {
      // Each step must start an activity with the matching settings action and carry
      // FLAG_ACTIVITY_NEW_TASK.
      data("Alarm", "fix", "{step:'" + screen[0] + "'}");
      Intent opened = shadowOf(app).getNextStartedActivity();
      assertEquals(screen[1], opened.getAction());
      assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
    // The battery screen is also checked for a package: data URI naming this app.
    data("Alarm", "fix", "{step:'battery'}");
    assertEquals("package:" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    // An unknown step still succeeds, since data() throws on a failed reply, but starts no
    // activity.
    data("Alarm", "fix", "{step:'other'}");
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void armRunsTheAlarmServiceInTheForeground() throws Exception {
    // Once armed, the service must be in the foreground under notification id 4821, the alarm
    // stream at its maximum, the filter switched to ALL, vibration on, and status reporting both
    // playing and service.
    AlarmService service = armedService().get();
    assertEquals(4821, shadowOf(service).getLastForegroundNotificationId());
    assertRescueNotification(shadowOf(service).getLastForegroundNotification());
    assertEquals(audio.getStreamMaxVolume(STREAM_ALARM), audio.getStreamVolume(STREAM_ALARM));
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    assertTrue(vibrating());
    JSONObject s = data("Alarm", "status", "{}");
    assertTrue(s.getBoolean("playing") && s.getBoolean("service"));
  }

  @Test
  @Config(shadows = RefusingForegroundServices.class)
  public void armFallsBackToANotificationAndSoundInProcess() throws Exception {
    // With the foreground start refused, arm still reports armed but has no service key. The same
    // id 4821 is then posted straight to NotificationManager and played in process, and stop
    // cancels it and restores volume 2.
    JSONObject r = data("Alarm", "arm", "{title:'نجدة', body:'عربية واقفة'}");
    assertTrue(r.getBoolean("armed"));
    assertFalse(r.has("service"));
    assertRescueNotification(shadowOf(notifications).getNotification(4821));
    assertEquals(audio.getStreamMaxVolume(STREAM_ALARM), audio.getStreamVolume(STREAM_ALARM));
    assertTrue(data("Alarm", "status", "{}").getBoolean("playing"));
    data("Alarm", "stop", "{}");
    assertNull(shadowOf(notifications).getNotification(4821));
    assertEquals(2, audio.getStreamVolume(STREAM_ALARM));
  }

  @Test
  @Config(shadows = RefusingForegroundServices.class)
  public void testTimerLeavesAnAlarmArmedDuringTheTestRinging() throws Exception {
    // A one-second test ring is started first and a real alarm armed during it; when the test
    // timer fires at 1000 ms it must leave the armed alarm's vibration, playback and notification
    // in place.
    data("Alarm", "test", "{seconds:1}");
    data("Alarm", "arm", "{}");
    idleFor(1_000);
    assertTrue(vibrating() && data("Alarm", "status", "{}").getBoolean("playing"));
    assertNotNull(shadowOf(notifications).getNotification(4821));
  }

  @Test
  public void stopRestoresVolumeAndDndAndEndsTheService() throws Exception {
    ServiceController<AlarmService> service = armedService();
    // stop reaches the service as an ACTION_STOP intent rather than stopping it directly, so the
    // test delivers that intent as start id 2 before checking the restored state.
    data("Alarm", "stop", "{}");
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(AlarmService.ACTION_STOP, stop.getAction());
    service.withIntent(stop).startCommand(0, 2);
    assertEquals(2, audio.getStreamVolume(STREAM_ALARM));
    assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
    assertNull(shadowOf(notifications).getNotification(4821));
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    assertFalse(AlarmService.running);
    assertFalse(vibrating());
  }

  @Test
  public void testSoundsForTheGivenSecondsThenRestores() throws Exception {
    // With seconds 2, vibration is still on at 1900 ms and everything is restored by 2000 ms, so
    // the test lasts the given seconds times 1000 ms.
    assertTrue(data("Alarm", "test", "{seconds:2}").getBoolean("testing"));
    assertEquals(audio.getStreamMaxVolume(STREAM_ALARM), audio.getStreamVolume(STREAM_ALARM));
    assertTrue(vibrating());
    idleFor(1_900);
    assertTrue(vibrating());
    idleFor(100);
    assertEquals(2, audio.getStreamVolume(STREAM_ALARM));
    assertFalse(vibrating());
  }
}
