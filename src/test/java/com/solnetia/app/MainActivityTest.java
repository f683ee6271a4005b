/*
 * Checks how MainActivity hosts the web app: which URL each launch or new intent loads, which
 * links and downloads stay with the web app, how geolocation prompts are answered, how back walks
 * the WebView history, and how the VLumenVoz speech bridge answers. Each test starts the activity
 * through AppTest and then drives the WebView's clients, listeners or the activity directly.
 */
package com.solnetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

public class MainActivityTest extends AppTest {
  private static Intent route(String value) {
    return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("vlumen_route", value);
  }

  /**
   * A main-frame GET request with a user gesture and null headers, for passing to
   * shouldOverrideUrlLoading.
   */
  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  /**
   * With no route the base URL loads. "vli" and "reflexiona" are added as fragments, and an
   * unlisted value such as "otra" falls back to the base URL.
   */
  @Test public void startsOnTheRouteItIsGiven() {
    start();
    assertEquals("https://webapp.example/app", web().getLastLoadedUrl());
    start(route("vli"));
    assertEquals("https://webapp.example/app#vli", web().getLastLoadedUrl());
    start(route("reflexiona"));
    assertEquals("https://webapp.example/app#reflexiona", web().getLastLoadedUrl());
    start(route("otra"));
    assertEquals("https://webapp.example/app", web().getLastLoadedUrl());
  }

  @Test public void newIntentReloadsTheRoute() {
    start();
    // A route delivered to the running activity through onNewIntent reloads the view with that
    // fragment.
    controller.newIntent(route("vli"));
    assertEquals("https://webapp.example/app#vli", web().getLastLoadedUrl());
  }

  @Test public void onlyWebAppLinksStayInTheView() {
    start();
    // Returning false means the WebView loads the link itself and no activity starts. Another host
    // returns true and is handed to an ACTION_VIEW intent.
    assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(view(), request("https://webapp.example/app/evangelio")));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(view(), request("https://otro.example/x")));
    Intent external = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, external.getAction());
    assertEquals("https://otro.example/x", external.getDataString());
  }

  @Test public void downloadsOnlyFromTheWebApp() {
    start();
    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    // The arguments are url, user agent, content disposition, mime type and length. A download
    // from another host enqueues nothing, while one from the web app host adds one request.
    web().getDownloadListener().onDownloadStart("https://otro.example/files/a.pdf", "", "", "application/pdf", 1);
    assertEquals(0, shadowOf(manager).getRequestCount());
    web().getDownloadListener().onDownloadStart("https://webapp.example/files/guia.pdf", "", "", "application/pdf", 1);
    assertEquals(1, shadowOf(manager).getRequestCount());
  }

  @Test public void geolocationIsDeniedAbroadAndParkedForTheWebApp() {
    start();
    List<Object[]> answers = new ArrayList<>();
    // Another origin is answered at once with allow false. The web app origin gets no answer yet;
    // instead a permission request with code 9192 is made, and the callback waits for its result.
    web().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://otro.example", (origin, allow, retain) -> answers.add(new Object[] {origin, allow}));
    assertEquals(false, answers.get(0)[1]);
    web().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://webapp.example", (origin, allow, retain) -> answers.add(new Object[] {origin, allow}));
    assertEquals(1, answers.size());
    assertEquals(9192, shadowOf(activity).getLastRequestedPermission().requestCode);
    // Fine location denied with coarse granted still answers the parked web app prompt with allow
    // true.
    activity.onRequestPermissionsResult(9192, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
    assertEquals("https://webapp.example", answers.get(1)[0]);
    assertEquals(true, answers.get(1)[1]);
  }

  @Test public void backWalksTheHistoryBeforeClosing() {
    start();
    // With two history entries, one back press returns to the earlier URL and keeps the activity.
    // A second back press has no history left and finishes it.
    web().pushEntryToHistory("https://webapp.example/app");
    web().pushEntryToHistory("https://webapp.example/app/misa");
    activity.onBackPressed();
    assertEquals("https://webapp.example/app", view().getUrl());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void speechAnswersOnlyWhenReadyAndReportsTheEnd() throws Exception {
    start();
    // speak answers error before the engine is ready and for empty text. Once ready, it answers ok
    // and speaks. stop halts speech and evaluates script containing state:'end' so the page learns
    // playback ended.
    assertEquals("error", call("VLumenVoz", "speak", "Hola"));
    ttsReady();
    assertEquals("error", call("VLumenVoz", "speak", ""));
    assertEquals("ok", call("VLumenVoz", "speak", "Hola"));
    ShadowTextToSpeech tts = org.robolectric.shadow.api.Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
    assertEquals("Hola", tts.getLastSpokenText());
    call("VLumenVoz", "stop");
    assertTrue(tts.isStopped());
    assertTrue(web().getLastEvaluatedJavascript().contains("state:'end'"));
  }
}
