/*
 * Implements the "Alarm" plugin that the web layer calls to check, repair, start, test and stop
 * the road-rescue alarm. arm first asks AlarmService to run as a foreground service. Only if that
 * request throws does it post its own ongoing full-screen notification and ring in-process through
 * startSound. startSound and stopSound share static state: the ringtone, the vibrator, and the
 * alarm-stream volume and interruption filter that were in place before being raised, so stopSound
 * can put them back. stop ends both paths, first the in-process sound and then the service through
 * ACTION_STOP. status reports permissions, channel state, volumes and whether either path is
 * ringing.
 */
package app.talrotec.roadalert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * AlarmPlugin — تشغيل صوت التنبيه وإيقافه (مع حفظ/استرجاع صوت المنبّه والـ DND).
 * Channel عالي الأهمية + USAGE_ALARM + Fallback بإشعار لو الخدمة فشلت.
 */
@CapacitorPlugin(name = "Alarm")
public class AlarmPlugin extends Plugin {

    /**
     * Same channel string and notification id as AlarmService, so both paths post to one channel
     * under one id, and stopSound's cancel(NOTIF_ID) targets the fallback notification.
     */
    private static final String CHANNEL_ID = "rescue_alarm";
    private static final int NOTIF_ID = 4821;

    /**
     * Static, so every plugin instance in the process shares one ringtone and vibrator; test's
     * timer and stop act on whatever arm's fallback or test started.
     */
    private static Ringtone ring;
    private static Vibrator vib;
    /**
     * -1 means there is nothing to restore; startSound sets these only when it actually raised the
     * volume or changed the filter.
     */
    private static int savedVolume = -1;
    private static int savedFilter = -1;
    /** Counts startSound calls, so the test timer stops only the sound that its own test started. */
    private static int soundStarts = 0;

    /**
     * Looked up on each call and may be null, so every caller checks before use.
     */
    private NotificationManager nm() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AudioManager am() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    // ── حالة الصلاحيات والإعدادات (للتشخيص الحقيقي) ──
    private boolean hasDndAccess() {
        // isNotificationPolicyAccessGranted exists only from API 23, so older devices count as
        // granted; any exception counts as not granted.
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            NotificationManager n = nm();
            return n != null && n.isNotificationPolicyAccessGranted();
        } catch (Exception e) { return false; }
    }
    private boolean hasFullScreen() {
        // canUseFullScreenIntent exists from API 34; before that, full-screen intents are reported
        // as allowed.
        if (Build.VERSION.SDK_INT < 34) return true;
        try {
            NotificationManager n = nm();
            return n != null && n.canUseFullScreenIntent();
        } catch (Exception e) { return false; }
    }
    private boolean batteryOk() {
        // isIgnoringBatteryOptimizations needs API 23; older devices have no such restriction to
        // report.
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Exception e) { return false; }
    }
    private boolean notifOk() {
        // areNotificationsEnabled needs API 24; earlier versions report enabled.
        if (Build.VERSION.SDK_INT < 24) return true;
        try {
            NotificationManager n = nm();
            return n != null && n.areNotificationsEnabled();
        } catch (Exception e) { return false; }
    }

    private void ensureChannel() {
        // Notification channels exist only from Android O, so there is nothing to prepare below
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = nm();
        if (nm == null) return;
        NotificationChannel ch = nm.getNotificationChannel(CHANNEL_ID);
        if (ch == null) {
            ch = new NotificationChannel(CHANNEL_ID, "تنبيه النجدة", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("تنبيه النجدة على الطريق — بيسمع حتى لو الموبايل سايلنت");
            ch.enableVibration(true);
            // Milliseconds: 0 delay, then 800 on, 400 off, 800 on, 400 off, 1200 on; the same
            // pattern is used for the fallback notification and the direct vibration.
            ch.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 1200});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ch.setShowBadge(true);
            if (Build.VERSION.SDK_INT >= 29) ch.setBypassDnd(true);
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), aa);
            nm.createNotificationChannel(ch);
        } else {
            // An existing channel is raised to high importance if needed and resubmitted with DND
            // bypass requested.
            if (ch.getImportance() < NotificationManager.IMPORTANCE_HIGH) ch.setImportance(NotificationManager.IMPORTANCE_HIGH);
            if (Build.VERSION.SDK_INT >= 29) ch.setBypassDnd(true);
            nm.createNotificationChannel(ch);
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Runs first so the channel check below sees the channel this call may just have created.
        ensureChannel();
        JSObject r = new JSObject();
        r.put("sdk", Build.VERSION.SDK_INT);
        r.put("notif", notifOk());
        r.put("dnd", hasDndAccess());
        r.put("battery", batteryOk());
        r.put("fullScreen", hasFullScreen());
        AudioManager am = am();
        // -1 for both volume values signals that no AudioManager was available.
        int vol = (am != null) ? am.getStreamVolume(AudioManager.STREAM_ALARM) : -1;
        int max = (am != null) ? am.getStreamMaxVolume(AudioManager.STREAM_ALARM) : -1;
        r.put("alarmVol", vol);
        r.put("alarmMax", max);
        // Below API 26 there are no channels, so the channel counts as fine; bypass is reported
        // only when API 29+ and the channel says it can bypass DND.
        boolean chOk = true, bypassOk = false;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = nm() != null ? nm().getNotificationChannel(CHANNEL_ID) : null;
            chOk = ch != null && ch.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
            bypassOk = ch != null && Build.VERSION.SDK_INT >= 29 && ch.canBypassDnd();
        }
        r.put("channel", chOk);
        r.put("bypass", bypassOk);
        // Counts as playing if either the in-process ringtone is sounding or the service has set
        // its running flag.
        boolean playing = (ring != null && ring.isPlaying()) || AlarmService.running;
        r.put("playing", playing);
        r.put("service", AlarmService.running);
        r.put("brand", Build.MANUFACTURER + " " + Build.MODEL);
        call.resolve(r);
    }

    /** فتح إعداد معيّن لإصلاح ناقص: مفتاح = dnd | battery | sound | fullscreen | notif */
    @PluginMethod
    public void fix(PluginCall call) {
        // Defaults to "dnd"; an unknown key, or "fullscreen" below API 34, leaves the intent null,
        // so the call resolves without opening anything.
        String k = call.getString("step", "dnd");
        try {
            Intent it = null;
            if (k.equals("dnd")) {
                it = new Intent(Build.VERSION.SDK_INT >= 23 ? Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS : Settings.ACTION_SETTINGS);
            } else if (k.equals("battery")) {
                // The package URI makes this the per-app request screen rather than the general
                // battery list.
                it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                it.setData(Uri.parse("package:" + getContext().getPackageName()));
            } else if (k.equals("sound")) {
                it = new Intent(Settings.ACTION_SOUND_SETTINGS);
            } else if (k.equals("fullscreen")) {
                if (Build.VERSION.SDK_INT >= 34) {
                    it = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                    it.setData(Uri.parse("package:" + getContext().getPackageName()));
                }
            } else if (k.equals("notif")) {
                it = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                it.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            }
            // NEW_TASK lets the settings screen open as its own task from the plugin's context.
            if (it != null) { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); getContext().startActivity(it); }
        } catch (Exception e) { call.reject("fix failed: " + e.getMessage()); return; }
        call.resolve();
    }

    private void startSound() {
        // Incremented before anything that can throw, so test's timer sees this start even if
        // audio setup fails.
        soundStarts++;
        try {
            AudioManager am = am();
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                int cur = am.getStreamVolume(AudioManager.STREAM_ALARM);
                // Only records and raises when below max; with volume 3 of 7, savedVolume becomes
                // 3 and the stream goes to 7, while a second start sees 7 of 7 and keeps 3.
                if (cur < max) { savedVolume = cur; am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0); }
            }
            // Changing the interruption filter needs DND policy access; the prior filter is kept
            // for stopSound to restore.
            if (hasDndAccess() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager n = nm();
                if (n != null && n.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                    savedFilter = n.getCurrentInterruptionFilter();
                    n.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                }
            }
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the default ringtone when the device has no default alarm sound.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // The old ringtone is stopped before its reference is replaced, since stopSound can
            // only stop the one held in ring.
            if (ring != null && ring.isPlaying()) ring.stop();
            ring = RingtoneManager.getRingtone(getContext(), uri);
            if (ring != null) {
                ring.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                // setLooping needs API 28; on older versions the ringtone plays through once.
                if (Build.VERSION.SDK_INT >= 28) ring.setLooping(true);
                ring.play();
            }
            // الاهتزاز مع الصوت
            if (vib == null) vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null && vib.hasVibrator()) {
                long[] pattern = new long[]{0, 800, 400, 800, 400, 1200};
                // Repeat index 1 loops from the first 800 ms pulse, skipping the zero delay, until
                // vib.cancel() is called.
                if (Build.VERSION.SDK_INT >= 26) vib.vibrate(VibrationEffect.createWaveform(pattern, 1));
                else vib.vibrate(pattern, 1);
            }
        } catch (Exception e) {
            // مفيش صوت — لا شيء يحدث
        }
    }

    private void stopSound() {
        // Each step has its own try, so one failure does not skip the later restores.
        try {
            if (ring != null && ring.isPlaying()) ring.stop();
        } catch (Exception e) {}
        ring = null;
        try {
            if (vib != null) vib.cancel();
        } catch (Exception e) {}
        vib = null;
        try {
            AudioManager am = am();
            if (am != null && savedVolume >= 0) {
                am.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
                // Reset to -1 so a second stop does not restore an old level again.
                savedVolume = -1;
            }
        } catch (Exception e) {}
        try {
            if (savedFilter >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager n = nm();
                if (n != null) n.setInterruptionFilter(savedFilter);
                // Cleared even when no NotificationManager is available, so the value is not
                // retried later.
                savedFilter = -1;
            }
        } catch (Exception e) {}
        try {
            // Removes the fallback notification that arm posted under NOTIF_ID.
            if (nm() != null) nm().cancel(NOTIF_ID);
        } catch (Exception e) {}
    }

    /** تشغيل التنبيه: عبر الخدمة، ولو فشلت إشعار + صوت + اهتزاز */
    @PluginMethod
    public void arm(PluginCall call) {
        // Runs before either path so both the service's and the fallback's notifications have the
        // high-importance channel.
        ensureChannel();
        String title = call.getString("title", "🆘 نجدة على الطريق");
        String body = call.getString("body", "حد محتاج مساعدة — افتح التطبيق");
        // تشغيل عبر الـ Foreground Service
        try {
            Intent svc = new Intent(getContext(), AlarmService.class);
            svc.setAction(AlarmService.ACTION_START);
            svc.putExtra("title", title); svc.putExtra("body", body);
            // Resolves as soon as this start request is accepted, before the service's
            // onStartCommand runs; any exception here drops to the fallback instead.
            ContextCompat.startForegroundService(getContext(), svc);
            JSObject ok = new JSObject(); ok.put("armed", true); ok.put("service", true);
            ok.put("dnd", hasDndAccess()); ok.put("fullScreen", hasFullScreen());
            call.resolve(ok);
            return;
        } catch (Exception e) { /* fallback below */ }
        // fallback: notification + sound
        try {
            // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity at the top receive the
            // "rescue" extra as a new intent instead of a second instance.
            Intent open = new Intent(getContext(), MainActivity.class);
            open.putExtra("rescue", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 7 and FLAG_UPDATE_CURRENT match AlarmService.build, so both paths refer
            // to the same pending intent and refresh its extras.
            PendingIntent pi = PendingIntent.getActivity(getContext(), 7, open,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder b = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle(title).setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(false).setOngoing(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi).setFullScreenIntent(pi, true)
                .setVibrate(new long[]{0, 800, 400, 800, 400, 1200});
            // The notification is posted first, then the sound starts; if either throws, the call
            // rejects.
            if (nm() != null) nm().notify(NOTIF_ID, b.build());
            startSound();
            // Unlike the service path, this result has no "service" key.
            JSObject ok = new JSObject(); ok.put("armed", true); ok.put("dnd", hasDndAccess()); ok.put("fullScreen", hasFullScreen());
            call.resolve(ok);
        } catch (Exception e) { call.reject("arm failed: " + e.getMessage()); }
    }


    /** تجربة صوت سريعة — تتوقف تلقائياً */
    @PluginMethod
    public void test(PluginCall call) {
        // Defaults to 4 seconds when the caller gives none.
        int seconds = call.getInt("seconds", 4);
        startSound();
        // The timer stops the sound only if nothing started another since, so an in-process alarm
        // that arm's fallback starts during the test window keeps ringing.
        final int started = soundStarts;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            // With started = 5, an arm fallback two seconds in raises soundStarts to 6, so the
            // timer sees 5 != 6 and leaves the sound on.
            @Override public void run() { if (started == soundStarts) stopSound(); }
        }, Math.max(1, seconds) * 1000L);
        JSObject ok = new JSObject(); ok.put("testing", true);
        call.resolve(ok);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The in-process sound stops first; the ACTION_STOP request is sent next and its failure
        // is ignored, so the call always resolves.
        stopSound();
        try { Intent s = new Intent(getContext(), AlarmService.class); s.setAction(AlarmService.ACTION_STOP); getContext().startService(s); } catch (Exception e) {}
        call.resolve();
    }
}
