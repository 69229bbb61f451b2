/*
 * Runs the alarm as a foreground service so it keeps ringing outside the app. Any start command
 * other than ACTION_STOP builds the full-screen notification, enters the foreground, sets running
 * and starts sound and vibration. ACTION_STOP restores the alarm volume and interruption filter,
 * cancels the notification, clears saved state and stops the service. The values to restore are
 * kept in both fields and the "alarm" preferences, so an instance the system recreates after
 * START_STICKY can still restore them. AlarmPlugin reads the static running flag for its status
 * and playing checks.
 */
package app.talrotec.roadalert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

/**
 * خدمة في المقدمة (Foreground Service):
 * - تشغّل صوت النجدة بـ STREAM_ALARM مع اهتزاز
 * - تعرض إشعار فل سكرين يفتح التطبيق
 * - تتوقف لما يبعت ACTION_STOP
 */
public class AlarmService extends Service {

    /**
     * Same channel id as AlarmPlugin; whichever class creates the channel first sets its initial
     * settings, and this one does not call setShowBadge.
     */
    public static final String CHANNEL_ID = "rescue_alarm";
    public static final String ACTION_START = "app.talrotec.roadalert.ALARM_START";
    public static final String ACTION_STOP  = "app.talrotec.roadalert.ALARM_STOP";
    private static final int NOTIF_ID = 4821;

    /**
     * Static and volatile so the plugin, on another thread, reads the latest value; it is cleared
     * by both stopAlarm and onDestroy.
     */
    public static volatile boolean running = false;
    /**
     * Instance fields, unlike the plugin's static ones, so they hold only what this service
     * instance started.
     */
    private Ringtone ring = null;
    private Vibrator vib = null;
    /**
     * -1 means this service did not change the volume or the interruption filter. Both are also kept
     * in the "alarm" preferences until stopAlarm, so a service that the system recreates still
     * restores them.
     */
    private int savedVolume = -1;
    private int savedFilter = -1;

    private NotificationManager nm() { return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); }
    private AudioManager am() { return (AudioManager) getSystemService(Context.AUDIO_SERVICE); }
    /**
     * Private preferences file holding the "volume" and "filter" keys written by startSound.
     */
    private SharedPreferences saved() { return getSharedPreferences("alarm", MODE_PRIVATE); }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager m = nm();
        if (m == null) return;
        NotificationChannel ch = m.getNotificationChannel(CHANNEL_ID);
        if (ch == null) {
            ch = new NotificationChannel(CHANNEL_ID, "تنبيه النجدة", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("تنبيه النجدة على الطريق — بيسمع حتى لو الموبايل سايلنت");
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 1200});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (Build.VERSION.SDK_INT >= 29) ch.setBypassDnd(true);
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), aa);
            m.createNotificationChannel(ch);
        } else {
            if (ch.getImportance() < NotificationManager.IMPORTANCE_HIGH) ch.setImportance(NotificationManager.IMPORTANCE_HIGH);
            if (Build.VERSION.SDK_INT >= 29) ch.setBypassDnd(true);
            m.createNotificationChannel(ch);
        }
    }

    private Notification build(String title, String body) {
        ensureChannel();
        Intent open = new Intent(this, MainActivity.class);
        open.putExtra("rescue", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 7 and flags match the plugin's fallback, so both share one pending intent
        // whose "rescue" extra opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 7, open,
            Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle(title).setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(false).setOngoing(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pi).setFullScreenIntent(pi, true)
            .setVibrate(new long[]{0, 800, 400, 800, 400, 1200})
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates this sticky service.
        String action = intent != null ? intent.getAction() : null;
        // Fills unset fields from preferences, so a recreated instance knows what an earlier one
        // changed.
        if (savedVolume < 0) savedVolume = saved().getInt("volume", -1);
        if (savedFilter < 0) savedFilter = saved().getInt("filter", -1);
        // Checked after loading saved values so stopAlarm can restore what a previous instance
        // changed.
        if (ACTION_STOP.equals(action)) { stopAlarm(); return START_NOT_STICKY; }
        // Missing extras, as on a sticky restart with a null intent, fall back to default texts.
        String title = intent != null && intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "🆘 نجدة على الطريق";
        String body  = intent != null && intent.getStringExtra("body")  != null ? intent.getStringExtra("body")  : "العربية محتاجة مساعدة";
        Notification n = build(title, body);
        try {
            // On API 29+ the media-playback type is tried first; if it throws, it retries without
            // a type, and a second failure is ignored.
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIF_ID, n);
        } catch (Exception e) {
            try { startForeground(NOTIF_ID, n); } catch (Exception e2) {}
        }
        // Set even if both startForeground attempts failed.
        running = true;
        startSound();
        // START_STICKY asks the system to recreate the service after it is killed, which takes the
        // start path again with default texts.
        return START_STICKY;
    }

    private void startSound() {
        try {
            AudioManager a = am();
            if (a != null) {
                int max = a.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                int cur = a.getStreamVolume(AudioManager.STREAM_ALARM);
                if (cur < max) { savedVolume = cur; a.setStreamVolume(AudioManager.STREAM_ALARM, max, 0); }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager n = nm();
                // The filter is changed only with DND policy access; otherwise savedFilter keeps
                // its earlier value.
                if (n != null && n.isNotificationPolicyAccessGranted()) {
                    if (n.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                        savedFilter = n.getCurrentInterruptionFilter();
                        n.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                    }
                }
            }
            // Both values are persisted on every start, including -1, so the preferences mirror
            // the fields.
            saved().edit().putInt("volume", savedVolume).putInt("filter", savedFilter).apply();
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // The previous ringtone is stopped before being replaced, so a repeated start does not
            // leave two playing.
            if (ring != null && ring.isPlaying()) ring.stop();
            ring = RingtoneManager.getRingtone(this, uri);
            if (ring != null) {
                ring.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                if (Build.VERSION.SDK_INT >= 28) ring.setLooping(true);
                ring.play();
            }
            if (vib == null) vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null && vib.hasVibrator()) {
                long[] pattern = new long[]{0, 800, 400, 800, 400, 1200};
                // Repeat index 1 loops the pattern from the first pulse until stopAlarm cancels
                // it.
                if (Build.VERSION.SDK_INT >= 26) vib.vibrate(VibrationEffect.createWaveform(pattern, 1));
                else vib.vibrate(pattern, 1);
            }
        } catch (Exception e) {}
    }

    private void stopAlarm() {
        running = false;
        try { if (ring != null && ring.isPlaying()) ring.stop(); } catch (Exception e) {}
        ring = null;
        try { if (vib != null) vib.cancel(); } catch (Exception e) {}
        vib = null;
        try {
            AudioManager a = am();
            // Restores only a recorded level, then resets to -1 so a repeat stop does nothing.
            if (a != null && savedVolume >= 0) { a.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0); savedVolume = -1; }
        } catch (Exception e) {}
        try {
            if (savedFilter >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager n = nm();
                if (n != null) n.setInterruptionFilter(savedFilter);
                savedFilter = -1;
            }
        } catch (Exception e) {}
        try { if (nm() != null) nm().cancel(NOTIF_ID); } catch (Exception e) {}
        // Clears the saved values so a later start does not restore stale ones.
        saved().edit().clear().apply();
        // stopForeground(true) removes the foreground notification before stopSelf ends the
        // service.
        stopForeground(true); stopSelf();
    }

    @Override public IBinder onBind(Intent i) { return null; }
    /**
     * Stops sound and vibration only; the volume and filter stay in the preferences, where the
     * next instance's onStartCommand reads them.
     */
    @Override public void onDestroy() {
        running = false;
        try { if (ring != null && ring.isPlaying()) ring.stop(); } catch (Exception e) {}
        try { if (vib != null) vib.cancel(); } catch (Exception e) {}
        super.onDestroy();
    }
}
