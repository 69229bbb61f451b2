/*
 * Runs as a foreground location service for the length of a trip. GPS fixes arrive in
 * onLocationChanged, which updates the heading and the standstill timer, throttles position
 * reports to a tracker server, and passes moving fixes to check. check picks at most one nearby
 * hazard per fix from the list loaded from haz.json. alert then posts a notification, takes
 * ducking audio focus, may play a generated siren, and schedules spoken warnings on a main-looper
 * Handler. Every scheduled runnable is kept in pending so that stopAlarm can cancel the whole
 * alarm at once. ping runs on its own thread and writes only the static diagnostic fields.
 */
package app.talrotec.roadalert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground guard.
 * Started when a trip starts, ends itself after 25 min standing still.
 * Alarm plays on the alarm stream with transient, ducking audio focus,
 * so the user's music ducks under it.
 */
public class GuardService extends Service implements LocationListener {

    /**
     * CH_RUN carries the quiet ongoing notification and CH_ALERT carries hazard alerts. ID_ALERT
     * differs from ID_RUN, so cancelling an alert leaves the foreground notification in place.
     */
    static final String CH_RUN = "guard_run";
    static final String CH_ALERT = "guard_alert";
    static final int ID_RUN = 4101;
    static final int ID_ALERT = 4102;

    // siren first, then the words up to six times, 4.8 s apart, then stop by itself
    static final int SIREN_SECONDS = 15;
    /**
     * With a siren, speech starts after the siren and is repeated REPEATS times, GAP_MS apart.
     */
    static final int REPEATS = 6;
    static final int GAP_MS = 4800;

    public static final String ACTION_STOP = "app.talrotec.roadalert.STOP";
    public static final String ACTION_MUTE = "app.talrotec.roadalert.MUTE";
    /**
     * Any action other than STOP or MUTE, such as RELOAD, only reloads the hazard file while the
     * guard is already running.
     */
    public static final String ACTION_RELOAD = "app.talrotec.roadalert.RELOAD";
    /**
     * Set by startGuard and cleared by shutdown and onDestroy; onStartCommand reads it so a
     * running guard is not started a second time.
     */
    public static volatile boolean running = false;

    // ping diagnostics
    public static volatile int pingsSent = 0;
    /**
     * Counts and timestamps only regular pings, not the exit report. These fields are written from
     * ping's worker thread.
     */
    public static volatile long lastPingAt = 0;
    public static volatile boolean lastPingOk = false;
    public static volatile String lastPingErr;

    // tracker: where to report our position. read from a local file (track.json)
    private String trackServer = null, trackCode = null;
    /**
     * Set when a ping is attempted, not when it succeeds, so failed attempts also hold off the
     * next one.
     */
    private long lastPingTry = 0;

    private Handler h;
    private LocationManager lm;
    private PowerManager.WakeLock wl;
    private TextToSpeech tts;
    private boolean ttsReady = false;
    private AudioTrack track;
    private AudioManager am;
    private AudioFocusRequest focusReq;

    /**
     * Only advances when a fix lies more than 12 m from it, so it is not always the newest fix.
     */
    private Location last;
    /**
     * -1 means the direction of travel is not known yet, and check is skipped until it is.
     */
    private float heading = -1f;
    /**
     * 0 means moving; otherwise this is the time the vehicle was first seen below 1 m/s.
     */
    private long stillSince = 0;

    /**
     * One haz.json entry, stored as the array [id, type, lat, lon].
     */
    static class Haz {
        String id, type;
        double lat, lon;
    }

    private final List<Haz> hazards = new ArrayList<>();
    /**
     * Holds "id@ring" keys, so each ring of a hazard is announced at most once while this service
     * instance lives.
     */
    private final Set<String> fired = new HashSet<>();
    /**
     * Runnables posted by alert, kept so stopAlarm can remove them from the handler.
     */
    private final List<Runnable> pending = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        h = new Handler(Looper.getMainLooper());
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Engine setup is asynchronous, and speak drops words until ttsReady is set. If the
        // Egyptian variant is unavailable, the engine falls back to generic Arabic.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int r = tts.setLanguage(new Locale("ar", "EG"));
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                    tts.setLanguage(new Locale("ar"));
                tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                ttsReady = true;
            }
        });
        loadTrack();
    }

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent, as on a sticky restart, gives a null action and goes to startGuard.
        String a = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(a)) { shutdown(); return START_NOT_STICKY; }
        // Mute only silences the current alarm. The service keeps running and does not reload
        // hazards.
        if (ACTION_MUTE.equals(a)) { stopAlarm(); return START_STICKY; }
        if (!running || a == null) startGuard();
        loadHazards(); // reload the hazard file on every start
        return START_STICKY;
    }

    private void channels() {
        // Notification channels exist only from API 26; below that, the builders' channel ids are
        // ignored.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CH_RUN,
            "طريق أمان شغال", NotificationManager.IMPORTANCE_LOW));
        NotificationChannel a = new NotificationChannel(CH_ALERT,
            "تنبيهات الطريق", NotificationManager.IMPORTANCE_HIGH);
        // No channel sound, because the alert audio comes from the siren and the speech engine.
        a.setSound(null, null); // we speak ourselves
        a.enableVibration(true);
        a.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        a.setBypassDnd(true);
        nm.createNotificationChannel(a);
    }

    private PendingIntent openApp() {
        Intent o = new Intent(this, MainActivity.class);
        o.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 1, 2 and 3 keep the activity, stop and mute PendingIntents distinct.
        return PendingIntent.getActivity(this, 1, o, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent svc(String action, int req) {
        Intent s = new Intent(this, GuardService.class); s.setAction(action);
        return PendingIntent.getService(this, req, s, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void startGuard() {
        channels();
        Notification n = new NotificationCompat.Builder(this, CH_RUN)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("طريق أمان شغال")
            .setContentText("بتابع طريقك وهحذرك حتى والشاشة مقفولة")
            .setContentIntent(openApp())
            .setOngoing(true)
            .addAction(0, "إنهاء الرحلة", svc(ACTION_STOP, 2))
            .build();
        // From API 29, the location foreground type must be declared for GPS access to continue in
        // the background.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(ID_RUN, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else startForeground(ID_RUN, n);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "roadalert:guard");
        // A partial wake lock keeps the CPU processing fixes with the screen off. It is capped at
        // 6 hours and released in shutdown and onDestroy.
        wl.acquire(6 * 60 * 60 * 1000L);

        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Asks for a fix every 1000 ms with no minimum distance, delivered on the main looper. If
        // permission is missing or there is no GPS provider, the service keeps running but
        // receives no fixes.
        try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper()); }
        catch (SecurityException | IllegalArgumentException e) {}

        running = true;
        stillSince = 0;
    }

    private void loadHazards() {
        // Cleared first, so a missing file means no alerts. A parse error partway through keeps
        // the entries read before it.
        hazards.clear();
        try {
            FileInputStream f = openFileInput("haz.json");
            byte[] buf = new byte[f.available()];
            f.read(buf); f.close();
            JSONArray arr = new JSONArray(new String(buf, "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONArray entry = arr.getJSONArray(i);
                Haz z = new Haz();
                z.id = entry.getString(0); z.type = entry.getString(1);
                z.lat = entry.getDouble(2); z.lon = entry.getDouble(3);
                hazards.add(z);
            }
        } catch (Exception e) {}
    }

    private void shutdown() {
        // trip ended — tell the tracker immediately
        try { if (last != null) ping(last, true); } catch (Exception ignore) {}
        stopAlarm();
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception e) {}
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception e) {}
        running = false;
        // Removes the ongoing notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    @Override public void onDestroy() {
        // Repeats shutdown's release steps for a system-initiated destroy, then also shuts down
        // the speech engine.
        running = false;
        stopAlarm();
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception e) {}
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception e) {}
        if (tts != null) { tts.stop(); tts.shutdown(); }
        super.onDestroy();
    }

    @Override public void onLocationChanged(Location loc) {
        long now = System.currentTimeMillis();
        if (last != null) {
            // Deriving a bearing only after more than 12 m of movement keeps GPS jitter from
            // swinging the heading. bearingTo returns -180..180, which is folded into 0..360.
            if (loc.distanceTo(last) > 12) { heading = last.bearingTo(loc); if (heading < 0) heading += 360; last = loc; }
        } else last = loc;

        float spd = loc.hasSpeed() ? loc.getSpeed() : 0;
        // Above 2.5 m/s (9 km/h), the receiver's own bearing replaces the derived one.
        if (loc.hasBearing() && spd > 2.5f) heading = loc.getBearing();

        // arrived / stopped? end quietly instead of running all day
        if (spd < 1f) {
            // A fix without speed counts as 0, i.e. standing. Staying below 1 m/s for more than
            // 1,500,000 ms (25 min) ends the trip.
            if (stillSince == 0) stillSince = now;
            else if (now - stillSince > 25 * 60 * 1000L) { shutdown(); return; }
        } else stillSince = 0;

        // report position to the tracker, less often when slow
        maybePing(loc);

        // Hazards are checked only at 2 m/s (7.2 km/h) or more and with a known heading.
        if (spd < 2 || heading < 0) return;
        check(loc);
    }

    @Override public void onStatusChanged(String p, int s, Bundle b) {}
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}

    // ───────────────── checking ─────────────────

    private static boolean isSiren(String t) {
        // These types get a siren and six spoken repeats. Types that have a phrase but are not
        // listed here get one spoken warning.
        return t.equals("camera") || t.equals("mobilecam") || t.equals("redlight") ||
               t.equals("avgcam") || t.equals("bump") || t.equals("checkpoint") ||
               t.equals("gate") || t.equals("kartah");
    }

    /**
     * A null result marks a type that check never announces.
     */
    private static String phrase(String t) {
        switch (t) {
            case "camera":       return "خلي بالك، احنا داخلين على كاميرا";
            case "mobilecam":    return "خلي بالك، احنا داخلين على كاميرا متحركة";
            case "redlight":     return "خلي بالك، احنا داخلين على كاميرا إشارة";
            case "avgcam":       return "خلي بالك، احنا داخلين على كاميرا متوسط سرعة";
            case "kartah":       return "خلي بالك، إنت داخل على كارتة";
            case "bump":         return "خلي بالك، إنت داخل على مطب";
            case "checkpoint":
            case "gate":         return "خلي بالك، إنت داخل على كمين";
            case "accident":     return "يا كابتن، خلي بالك، في حادثة";
            case "pothole":      return "يا كابتن، خلي بالك، في حفرة";
            case "closed":       return "يا كابتن، خلي بالك، في طريق مقفول";
            case "hazard":       return "يا كابتن، خلي بالك، في خطر على الطريق";
            default: return null;
        }
    }
    /**
     * Unknown types fall back to the camera symbol.
     */
    private static String emoji(String t) {
        switch (t) {
            case "camera": return "📷";
            case "redlight": return "🚦";
            case "avgcam": return "📏";
            case "mobilecam": return "🚓";
            case "bump": return "⛰";
            case "checkpoint": case "gate": return "🚧";
            case "kartah": return "🎫";
            case "accident": return "💥";
            case "pothole": return "🕳";
            case "closed": return "⛔";
            case "hazard": return "⚠️";
            default: return "📷";
        }
    }
    /**
     * Unknown types fall back to a generic title.
     */
    private static String title(String t) {
        switch (t) {
            case "camera": return "كاميرا رادار";
            case "redlight": return "كاميرا إشارة";
            case "avgcam": return "كاميرا متوسط سرعة";
            case "mobilecam": return "كاميرا متحركة";
            case "checkpoint": case "gate": return "كمين";
            case "kartah": return "كارتة";
            case "bump": return "مطب";
            case "accident": return "حادثة";
            case "pothole": return "حفرة";
            case "closed": return "طريق مقفول";
            case "hazard": return "خطر على الطريق";
            default: return "تنبيه";
        }
    }

    private void check(Location loc) {
        // Announcement distances in metres, largest first, matching the order the ring loop tests
        // them.
        final int[] rings = {2000, 1000, 500};
        Haz best = null; float bestD = 1e9f; int bestRing = 0;
        for (Haz z : hazards) {
            if (phrase(z.type) == null) continue;       // types without a phrase are never announced
            // A cheap box filter before the exact distance. At 1 degree ≈ 111 km, 0.03 degrees of
            // latitude is about 3.3 km, well beyond the 2000 m limit.
            if (Math.abs(z.lat - loc.getLatitude()) > 0.03 ||
                Math.abs(z.lon - loc.getLongitude()) > 0.04) continue;
            float[] res = new float[1];
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), z.lat, z.lon, res);
            float d = res[0];
            // Beyond the outer ring, or within 15 m, where the bearing is unreliable.
            if (d > rings[0] || d < 15) continue;
            // Bearing from the car to the hazard, normalized to 0..360 like heading.
            float b = loc.distanceTo(locationOf(z)) > 0 ? loc.bearingTo(locationOf(z)) : 0;
            if (b < 0) b += 360;
            // Smallest angle between travel direction and hazard direction, 0..180. For example,
            // heading 350 and bearing 10 give |((10-350+540)%360)-180| = 20.
            float diff = Math.abs((((b - heading) + 540) % 360) - 180);
            // Sideways offset of the hazard from the line of travel. For example, d=500 and
            // diff=30 give 250 m, so the hazard is skipped; diff=10 gives about 87 m, so it
            // passes.
            double perp = d * Math.sin(Math.toRadians(diff));
            // Within 600 m, a wider angle is allowed if the hazard is within 150 m of the path.
            // Farther out, it must lie within 25 degrees of the heading.
            if (d <= 600) { if (!(diff < 60 && perp < 150)) continue; }
            else if (diff >= 25) continue;

            for (int ring : rings) {
                String key = z.id + "@" + ring;
                // Each ring matches the band (ring-700, ring]. At d=900 the 2000 ring fails (900
                // is not above 1300) and the 1000 ring matches. A distance of 1200 m matches no
                // ring.
                if (d <= ring && d > ring - 700 && !fired.contains(key)) {
                    // Every matching hazard is marked fired, even one that loses to a nearer
                    // hazard on this fix, so that ring will not be announced later.
                    fired.add(key);
                    if (d < bestD) { bestD = d; best = z; bestRing = ring; }
                    // At most one ring is claimed per hazard per fix.
                    break;
                }
            }
        }
        if (best != null) alert(best, bestRing);
    }

    /**
     * Wraps hazard coordinates in a Location so distanceTo and bearingTo can be used.
     */
    private Location locationOf(Haz z) { Location l = new Location("h"); l.setLatitude(z.lat); l.setLongitude(z.lon); return l; }

    // ───────────────── the alarm ─────────────────

    private void alert(Haz z, int ring) {
        // Cancels any earlier alarm's siren, queued speech and stop runnable.
        stopAlarm(); // the newest alert wins the speaker

        // Speaks the ring distance, not the exact measured distance.
        String dist = ring == 2000 ? "ألفين متر" : ring == 1000 ? "ألف متر" : "خمسمية متر";
        String words = phrase(z.type) + " بعد " + dist;

        notifyAlert(z.type, title(z.type) + " بعد " + dist);

        boolean withSiren = isSiren(z.type);
        focus(true);
        if (withSiren) playSiren(SIREN_SECONDS);
        // For a siren type, the first phrase is at 15300 ms and then every 4800 ms, ending at
        // 39300 ms. The stop runnable runs at 15300 + 6×4800 + 4000 = 48100 ms. A non-siren alert
        // speaks at once and stops at 8800 ms.
        long firstAt = withSiren ? SIREN_SECONDS * 1000L + 300 : 0;

        int n = withSiren ? REPEATS : 1;
        for (int i = 0; i < n; i++) {
            Runnable r = () -> speak(words);
            pending.add(r);
            h.postDelayed(r, firstAt + i * (long) GAP_MS);
        }
        Runnable stop = () -> {
            // Returns audio focus and removes the alert notification once the last phrase has had
            // time to finish.
            focus(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID_ALERT);
        };
        pending.add(stop);
        h.postDelayed(stop, firstAt + n * (long) GAP_MS + 4000);
    }

    private void speak(String words) {
        // Words are lost, not queued, if the engine has not finished initializing.
        if (!ttsReady) return;
        Bundle p = new Bundle();
        // speak on the alarm stream
        p.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
        // QUEUE_FLUSH cuts off any phrase still playing. nanoTime gives each utterance its own id.
        tts.speak(words, TextToSpeech.QUEUE_FLUSH, p, "g" + System.nanoTime());
    }

    // The big picture shown when the phone wakes for a hazard.
    // Generated in code — no network needed.
    private Bitmap picture(String t) {
        // Draws a 512-pixel square: a red plate, a white disc with a red ring, the hazard symbol
        // in black, and a red cross.
        int s = 512;
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        c.drawColor(Color.parseColor("#7f0000")); // deep red plate
        // white no-symbol ring
        p.setColor(Color.WHITE);
        c.drawCircle(s / 2f, s / 2f, 200f, p);
        p.setColor(Color.parseColor("#c40000"));
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(26);
        c.drawCircle(s / 2f, s / 2f, 200f, p);
        // the hazard picture itself, on white, big
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(230f);
        p.setColor(Color.BLACK);
        // Text is center-aligned, so x is the symbol's center. The y value is its baseline, 80 px
        // below the middle.
        c.drawText(emoji(t), s / 2f, s / 2f + 80, p);
        // cross mark
        p.setColor(Color.parseColor("#e00000"));
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(190f);
        // With center alignment, 422 is the cross's center x and 190 its baseline, placing it near
        // the top-right corner.
        c.drawText("✕", 422, 190f, p);
        return b;
    }

    @SuppressWarnings("deprecation")
    private void notifyAlert(String type, String summary) {
        // Recreates the channels in case an alert arrives before startGuard has run.
        channels();
        Bitmap pic = picture(type);
        // Tapping the notification and pressing its button both send MUTE through the same
        // request-code-3 PendingIntent. The full-screen intent opens MainActivity.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ALERT)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("⚠ يا كابتن، خلي بالك")
            .setContentText(summary)
            .setLargeIcon(pic) // right-hand thumbnail also in collapsed view
            .setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(pic).bigLargeIcon((Bitmap) null)
                .setSummaryText(summary))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(Color.RED)
            .setAutoCancel(true)
            .setContentIntent(svc(ACTION_MUTE, 3))
            .setFullScreenIntent(openApp(), true) // wakes the screen like a call
            .addAction(0, "إيقاف الصوت", svc(ACTION_MUTE, 3))
            .setVibrate(new long[]{0, 400, 150, 400, 150, 400});
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_ALERT, b.build());
    }

    private void playSiren(int seconds) {
        try {
            // Mono 16-bit at 22050 Hz. For 15 s that is 330,750 samples, or a 661,500-byte static
            // buffer.
            int sr = 22050, total = sr * seconds;
            short[] buf = new short[total];
            double phase = 0, lp = 0;
            for (int i = 0; i < total; i++) {
                double t = (i / (double) sr) % 0.9, f;
                // Frequency rises linearly from 650 to 1450 Hz over 0.45 s and falls back over the
                // next 0.45 s, repeating every 0.9 s.
                if (t < 0.45) f = 650 + 800 * (t / 0.45); else f = 650 + 800 * ((0.9 - t) / 0.45);
                phase += f / sr;
                // Accumulating phase keeps the sawtooth continuous while the frequency changes.
                // The amplitude is 0.30 of full scale.
                double saw = (((phase - Math.floor(phase)) * 2 - 1)) * 0.30;
                // A one-pole low-pass (coefficient 0.45) softens the sawtooth's edges.
                lp += (saw - lp) * 0.45;
                // Fades in over 2000 samples (about 91 ms) and out over the last 6000 (about 272
                // ms), avoiding clicks. Peak output is about 0.30×32767 ≈ 9830.
                double env = Math.min(1.0, Math.min(i / (double) 2000, (total - i) / (double) 6000));
                buf[i] = (short) (lp * env * 32767);
            }
            track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sr).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(buf.length * 2)
                .setTransferMode(AudioTrack.MODE_STATIC).build();
            track.write(buf, 0, buf.length);
            track.play();
        } catch (Exception e) { track = null; }
    }

    private void focus(boolean take) {
        try {
            if (take) {
                // Transient may-duck focus lets other apps' audio play quieter under the alarm
                // rather than pausing.
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .build();
                am.requestAudioFocus(focusReq);
            } else if (focusReq != null) {
                // Only the request this code took is abandoned, and it is cleared so a second call
                // does nothing.
                am.abandonAudioFocusRequest(focusReq); focusReq = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Can be called when nothing is playing. Each step checks for null or is wrapped, and it runs
     * before every new alert and on every shutdown.
     */
    private void stopAlarm() {
        for (Runnable r : pending) h.removeCallbacks(r);
        pending.clear();
        try { if (track != null) { track.stop(); track.release(); } } catch (Exception e) {}
        track = null;
        try { if (tts != null) tts.stop(); } catch (Exception e) {}
        focus(false);
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID_ALERT); } catch (Exception e) {}
    }

    // ───────────────── auto tracker ─────────────────
    // reports where we are + speed: one small ping per 2 min,
    // every 30 s when moving.

    private void loadTrack() {
        try {
            FileInputStream f = openFileInput("track.json");
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(f, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            JSONObject o = new JSONObject(sb.toString());
            trackServer = o.optString("server", null);
            trackCode = o.optString("code", null);
        } catch (Exception e) { /* not connected — tracker stays off */ }
    }

    private void ping(Location loc, boolean end) {
        // Copies the fields into finals for the worker thread. An empty code also disables
        // reporting.
        final String srv = trackServer, cod = trackCode;
        if (srv == null || cod == null || cod.length() == 0) return;
        // Stamped before the thread starts, so maybePing's throttle counts the attempt whatever
        // its outcome.
        lastPingTry = System.currentTimeMillis();
        final long now = lastPingTry;
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(srv + (end ? "/api/vehicles/exit" : "/api/vehicles/ping")).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(12000); c.setReadTimeout(12000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                JSONObject o = new JSONObject();
                o.put("code", cod);
                if (loc != null) {
                    o.put("lat", loc.getLatitude());
                    o.put("lon", loc.getLongitude());
                    // m/s × 3.6 gives km/h; 13.9 m/s becomes 50.
                    if (loc.hasSpeed()) o.put("speed", Math.round(loc.getSpeed() * 3.6));
                }
                o.put("ts", now);
                o.put("src", "service"); // background ping
                OutputStream os = c.getOutputStream();
                os.write(o.toString().getBytes("UTF-8"));
                os.close();
                int code = c.getResponseCode(); // wait for the answer to confirm it really arrived
                // Any 2xx status counts as delivered. Otherwise the error reads like "HTTP 503",
                // or holds the exception's class name.
                lastPingOk = (code >= 200 && code < 300);
                lastPingErr = lastPingOk ? null : ("HTTP " + code);
                if (!end) { pingsSent++; lastPingAt = now; }
            } catch (Exception e) { lastPingOk = false; lastPingErr = e.getClass().getSimpleName(); }
            finally { if (c != null) c.disconnect(); }
        }).start();
    }

    /**
     * A ping goes out every 30 s above 2.5 m/s and every 120 s otherwise. lastPingTry starts at 0,
     * so the first fix pings immediately.
     */
    private void maybePing(Location loc) {
        if (trackServer == null || trackCode == null) return;
        long now = System.currentTimeMillis();
        float spd = loc.hasSpeed() ? loc.getSpeed() : 0;
        long gap = spd > 2.5f ? 30000 : 120000;
        if (now - lastPingTry >= gap) ping(loc, false);
    }
}
