/*
 * Shared base for the Robolectric tests in this package. start builds MainActivity and stores the
 * controller and activity in fields, and every other helper reads that activity, so start must run
 * first. view takes the first child of the content view as the WebView, and web returns its
 * Robolectric shadow. call finds a registered JavaScript interface on that shadow and invokes one
 * of its methods reflectively, as the page would.
 */
package com.solnetia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.Locale;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and reaches the bridges it registers on its WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;

  protected MainActivity start(Intent intent) {
    // setup() carries the activity through create, start, resume and visible, so the first URL is
    // loaded and the bridges are registered before a test looks at them.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    return activity = controller.get();
  }

  protected MainActivity start() {
    return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
  }

  protected WebView view() {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  protected ShadowWebView web() {
    return Shadow.extract(view());
  }

  /** Calls a @JavascriptInterface method as the page script would. */
  protected Object call(String bridge, String method, Object... args) throws Exception {
    Object target = web().getJavascriptInterface(bridge);
    for (Method m : target.getClass().getDeclaredMethods()) {
      // Matching uses only the name and the argument count, and arguments are passed unconverted.
      // Among overloads with equal counts, whichever getDeclaredMethods lists first is called.
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        Object result = m.invoke(target, args);
        // Idling the main looper runs anything the bridge posted to the UI thread, so the test
        // sees its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
      }
    }
    throw new NoSuchMethodException(method);
  }

  /** Lets the speech engine report that it is ready with the Spanish voice. */
  protected void ttsReady() {
    // The es-ES locale is registered as available before onInit fires with SUCCESS.
    ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
    ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
    tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
