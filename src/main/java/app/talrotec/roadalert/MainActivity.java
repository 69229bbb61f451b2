package app.talrotec.roadalert;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(GuardPlugin.class);
    registerPlugin(AlarmPlugin.class);
    registerPlugin(AudioStatePlugin.class);
    registerPlugin(BtAutoPlugin.class);
    super.onCreate(savedInstanceState);
    // rescue extra'sıyla başlatıldıysa yardım ekranını aç
    handleRescue(getIntent());

    // Android geri tuşu: web tarafı window.__onBack ile işlerse kal,
    // işlemezse uygulamayı kapat.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
        if (wv == null) { finish(); return; }
        wv.evaluateJavascript(
            "(function(){try{return window.__onBack&&window.__onBack()?1:0}catch(e){return 0}})()",
            value -> {
              // The script yields "1" only when window.__onBack returned truthy. Null, "0" or
              // anything else closes the activity.
              if (value == null || !value.trim().equals("1")) finish();
            });
      }
    });
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handleRescue(intent);
  }

  /* rescue extra'sı varsa WebView hazır olunca yardım ekranını aç. */
  private void handleRescue(Intent intent) {
    if (intent == null || !intent.getBooleanExtra("rescue", false)) return;
    // Removing the extra keeps a later pass over the same intent from opening the help screen
    // again.
    intent.removeExtra("rescue");          // yeniden tetiklemesin
    WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
    if (wv == null) return;
    // Waits 1200 ms for the page. Until window.__rescueOpen is defined and has run, tries again
    // every 1200 ms while this activity lives.
    wv.postDelayed(new Runnable() {
      @Override public void run() {
        final Runnable again = this;
        wv.evaluateJavascript(
          "(function(){try{if(!window.__rescueOpen)return 0;window.__rescueOpen();return 1}catch(e){return 0}})()",
          value -> { if (!"1".equals(value) && !isDestroyed()) wv.postDelayed(again, 1200); });
      }
    }, 1200);
  }
}
