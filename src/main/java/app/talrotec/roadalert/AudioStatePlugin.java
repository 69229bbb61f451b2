/*
 * Reports whether audio is already in use, meaning music is active or the device is in a call or
 * communication mode, along with the raw mode and ringer values. When reading audio state throws,
 * it resolves rather than rejects, marking the result busy and unknown.
 */
package app.talrotec.roadalert;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AudioState")
public class AudioStatePlugin extends Plugin {

    @PluginMethod
    public void isBusy(PluginCall call) {
        JSObject ret = new JSObject();
        boolean music = false, inCall = false;
        // Defaults apply when no AudioManager exists: normal mode, ringer -1, not busy.
        int mode = AudioManager.MODE_NORMAL, ringer = -1;
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                music = am.isMusicActive();
                mode = am.getMode();
                ringer = am.getRingerMode();
                inCall = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
            }
        } catch (Exception e) {
            // Failure is reported as busy, with unknown set, so callers lean toward not
            // interrupting; String.valueOf turns a null message into "null".
            ret.put("error", String.valueOf(e.getMessage()));
            ret.put("busy", true);
            ret.put("unknown", true);
            call.resolve(ret);
            return;
        }
        // Ringer mode is returned for the caller but does not affect busy.
        ret.put("busy", music || inCall);
        ret.put("music", music);
        ret.put("call", inCall);
        ret.put("mode", mode);
        ret.put("ringer", ringer);
        ret.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(ret);
    }
}
