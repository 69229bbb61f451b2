/*
 * Gives every plugin test a running MainActivity and lets it act as the web page. send() builds a
 * Capacitor message with a fresh callback id and posts it to the androidBridge interface. The
 * bridge answers by evaluating window.Capacitor.fromNative(...) scripts, which RecordingWebView
 * captures and reply() searches by callback id. call() and data() chain these for immediate
 * answers, while send() followed later by reply() covers calls that answer only after something
 * else happens, such as a permission prompt. The captured script list is static and is cleared
 * before every test.
 */
package app.talrotec.roadalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and does the web page's part: posts plugin calls to the
 * bridge's androidBridge interface and reads the replies the bridge evaluates in the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.RecordingWebView.class, BridgeTest.NoServiceWorkers.class})
public abstract class BridgeTest {

  /** The host part Robolectric lacks: the bridge asks for a ServiceWorkerController. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    public static ServiceWorkerController getInstance() {
      // Settings are null and the client setter does nothing: just enough for code that asks for
      // the controller to proceed.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Keeps every script that the app evaluates in the page. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Static because the test reads it without a handle on the shadow instance; resetScripts
     * empties it before each test so earlier replies cannot match.
     */
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // Calls through so the shadow's own last-evaluated script and callback stay available to
      // tests that read them.
      super.evaluateJavascript(script, callback);
    }
  }

  protected final Application app = RuntimeEnvironment.getApplication();
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  // Callback id counter; it starts at 0 for each test instance, so the first id sent is "1".
  private int callbacks = 0;

  @Before
  public void resetScripts() { RecordingWebView.scripts.clear(); }

  protected MainActivity launch(Intent intent) {
    // Registers a current WebView package before the activity is built, so a lookup of the
    // installed WebView during start finds one.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // setup() carries the activity through create, start and resume, so the bridge and its WebView
    // exist when launch returns.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    return activity;
  }

  protected MainActivity launch() { return launch(new Intent(Intent.ACTION_MAIN)); }

  protected WebView webView() { return activity.getBridge().getWebView(); }

  /** Capacitor.Plugins.plugin.method(options) as the page sends it; returns its callback id. */
  protected String send(String plugin, String method, String options) throws Exception {
    // Pre-increment gives ids 1, 2, 3 and so on within a test, so each reply can be told apart by
    // id.
    String id = String.valueOf(++callbacks);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options));
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** Sends a call and returns the bridge's reply message. */
  protected JSONObject call(String plugin, String method, String options) throws Exception {
    return reply(send(plugin, method, options));
  }

  /** Waits for the bridge's window.Capacitor.fromNative(...) reply to a callback id. */
  protected JSONObject reply(String callbackId) throws Exception {
    // Polls for up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round
    // because plugins may answer through posted work or from other threads. It iterates over a
    // copy so the matched script can be removed from the live list, which makes a later reply with
    // the same id the next one found.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String s : new ArrayList<>(RecordingWebView.scripts)) {
        if (!s.startsWith("window.Capacitor.fromNative(")) continue;
        // Takes the text between the first '(' and the last ')', so
        // window.Capacitor.fromNative({"callbackId":"3",...}) yields the JSON object.
        JSONObject r = new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
        if (callbackId.equals(r.optString("callbackId"))) {
          RecordingWebView.scripts.remove(s);
          return r;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no reply to callback " + callbackId);
  }

  // Advances the main looper's clock by ms and runs every task that falls due within that span.
  protected void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  protected void await(BooleanSupplier done) throws InterruptedException {
    // Same budget as reply(), about 5 seconds; the condition is checked before each sleep, so one
    // that already holds returns without waiting.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    if (!done.getAsBoolean()) throw new AssertionError("timed out");
  }

  /** The permission prompt that a call brought up. */
  protected ShadowActivity.PermissionsRequest prompt() throws InterruptedException {
    await(() -> shadowOf(activity).getLastRequestedPermission() != null);
    return shadowOf(activity).getLastRequestedPermission();
  }

  /** The data of a successful reply. */
  protected JSONObject data(String plugin, String method, String options) throws Exception {
    JSONObject r = call(plugin, method, options);
    if (!r.getBoolean("success")) throw new AssertionError(r.toString());
    // A successful reply without data gives an empty object, so callers always get a JSONObject
    // back.
    return r.optJSONObject("data") == null ? new JSONObject() : r.getJSONObject("data");
  }
}
