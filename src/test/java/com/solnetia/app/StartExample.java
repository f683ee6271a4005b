package com.solnetia.app;

import android.content.Intent;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric stands in for the Android host and launches MainActivity through its
 * lifecycle, with the "vlumen_route" extra from -Dvlumen.route when given. Run it with
 * mvn -q test -Dtest=StartExample [-Dvlumen.route=vli]; the name keeps it out of the test run.
 */
public class StartExample extends AppTest {
  @Test public void launch() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    if (System.getProperty("vlumen.route") != null) intent.putExtra("vlumen_route", System.getProperty("vlumen.route"));
    start(intent);
    Field bridges = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
    bridges.setAccessible(true);
    System.out.println("WebView loads: " + web().getLastLoadedUrl());
    System.out.println("JavaScript bridges: " + ((Map<?, ?>) bridges.get(web())).keySet());
  }
}
