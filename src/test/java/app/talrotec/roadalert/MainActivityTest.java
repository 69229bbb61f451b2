/*
 * Checks MainActivity's own behaviour: plugin registration and page load across two launches, the
 * delayed call into the page that a rescue extra triggers, and the back button asking the page
 * through window.__onBack. rescueScripts counts the recorded scripts that call
 * window.__rescueOpen(), so each expected count says how many attempts the activity has made to
 * open the help screen.
 */
package app.talrotec.roadalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.Bridge;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends BridgeTest {

  private long rescueScripts() {
    return RecordingWebView.scripts.stream().filter(s -> s.contains("window.__rescueOpen()")).count();
  }

  @Test
  public void startRegistersThePluginsAndLoadsThePage() throws Exception {
    // The first launch is torn down fully before a second launch, which must still register all
    // four plugins and load the bridge's app URL.
    launch();
    controller.pause().stop().destroy();
    launch(); // the second start reads the version the first one saved
    Bridge bridge = activity.getBridge();
    assertNotNull(bridge);
    for (String name : new String[] {"Guard", "Alarm", "AudioState", "BtAuto"}) assertNotNull(name, bridge.getPlugin(name));
    assertEquals(bridge.getAppUrl(), shadowOf(webView()).getLastLoadedUrl());
    // The bundled page must define both hooks that the activity calls into.
    try (InputStream page = activity.getAssets().open("public/index.html")) {
      String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
      assertTrue(html.contains("window.__rescueOpen") && html.contains("window.__onBack"));
    }
  }

  @Test
  public void rescueExtraOpensTheHelpScreenAfterTheDelay() {
    launch(new Intent(Intent.ACTION_MAIN).putExtra("rescue", true));
    // The rescue extra is removed from the activity's intent once it has been acted on.
    assertFalse(activity.getIntent().hasExtra("rescue"));
    // The first call to __rescueOpen comes between 1100 and 1300 ms after launch. An answer of "0"
    // makes the activity try again within the next 1200 ms, and an answer of "1" ends the retries.
    idleFor(1100);
    assertEquals(0, rescueScripts());
    idleFor(200);
    assertEquals(1, rescueScripts());
    shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("0"); // the page has no __rescueOpen yet
    idleFor(1200);
    assertEquals(2, rescueScripts());
    shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    idleFor(1200);
    assertEquals(2, rescueScripts());

    // A new intent with the extra brings one more call within 1300 ms and has its extra removed
    // too; a new intent without the extra brings none.
    Intent tap = new Intent(Intent.ACTION_MAIN).putExtra("rescue", true);
    controller.newIntent(tap);
    assertFalse(tap.hasExtra("rescue"));
    idleFor(1300);
    assertEquals(3, rescueScripts());

    controller.newIntent(new Intent(Intent.ACTION_MAIN));
    idleFor(1300);
    assertEquals(3, rescueScripts());
  }

  @Test
  public void backAsksThePageAndFinishesUnlessItAnswersOne() {
    launch();
    ShadowWebView web = shadowOf(webView());
    // Back evaluates a script calling window.__onBack; only the answer "1" keeps the activity
    // open, while "0" or a null answer finishes it.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(web.getLastEvaluatedJavascript().contains("window.__onBack"));
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertFalse(activity.isFinishing());
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    assertTrue(activity.isFinishing());

    launch();
    activity.getOnBackPressedDispatcher().onBackPressed();
    shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    assertTrue(activity.isFinishing());
  }
}
