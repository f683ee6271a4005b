/*
 * Tests the home screen widget end to end. Each test writes JSON files into a temporary data
 * folder, a local HTTP server serves that folder, and the vlumen.widget.base system property
 * points the widget at it. update delivers APPWIDGET_UPDATE for widget id 7 and blocks until the
 * widget finishes its async broadcast, so the widget's fetch can run off the test thread. The
 * expected dates and day of year are computed in America/Guayaquil, so the tests expect the widget
 * to count days in that zone.
 */
package com.solnetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import stubs.WidgetDataServer;

/** Drives DailyWidget through APPWIDGET_UPDATE against the widget data stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DailyWidgetTest {
  private static final int ID = 7;
  private static final TimeZone ZONE = TimeZone.getTimeZone("America/Guayaquil");
  private final Application app = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
  private Path root;
  private HttpServer server;

  @Before public void setUp() throws Exception {
    root = Files.createTempDirectory("widget-data");
    Files.createDirectories(root.resolve("data"));
    // Port 0 lets the system choose a free port, and the real port is read back for the URL.
    server = WidgetDataServer.start(0, root);
    // Must be set before update runs. tearDown clears it so later tests don't inherit it.
    System.setProperty("vlumen.widget.base", "http://127.0.0.1:" + server.getAddress().getPort());
    // Binding the id to DailyWidget lets getViewFor(ID) return the views the widget pushed.
    shadowOf(manager).bindAppWidgetId(ID, new ComponentName(app, DailyWidget.class));
  }

  @After public void tearDown() {
    server.stop(0);
    System.clearProperty("vlumen.widget.base");
  }

  private void write(String name, String json) throws Exception {
    Files.write(root.resolve("data").resolve(name), json.getBytes(StandardCharsets.UTF_8));
  }

  /** Delivers the update as Android does, and waits until the widget finishes its broadcast. */
  private void update() throws Exception {
    DailyWidget widget = new DailyWidget();
    // A PendingResult built directly gives goAsync something to return. Its shadow's future
    // completes when the widget calls finish.
    BroadcastReceiver.PendingResult pending = new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0);
    widget.setPendingResult(pending);
    widget.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setComponent(new ComponentName(app, DailyWidget.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ID}));
    ((ShadowBroadcastPendingResult) Shadow.extract(pending)).getFuture().get(20, TimeUnit.SECONDS);
    // Runs work left on the main looper before the views are read.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String text(int view) {
    return ((TextView) shadowOf(manager).getViewFor(ID).findViewById(view)).getText().toString();
  }

  private static String today() {
    // Locale.US keeps the digits ASCII so the date matches the JSON text.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    format.setTimeZone(ZONE);
    return format.format(new Date());
  }

  /**
   * With no data files the server answers 404, so the widget shows its built-in title, label and
   * text.
   */
  @Test public void firstPaintShowsTheDefaults() throws Exception {
    update();
    assertEquals("Una luz para hoy", text(R.id.widget_title));
    assertEquals("REFLEXIÓN DEL DÍA", text(R.id.widget_date));
    assertEquals("Vli te acompaña. Abre tu reflexión y regálate un momento con Dios.", text(R.id.widget_reflection));
  }

  @Test public void showsTodaysEntryAndKeepsItWhenTheServerFails() throws Exception {
    // 60 repeats of " Dios   te\nama." after "Hoy" collapse to 3 + 60 × 13 = 783 characters once
    // runs of whitespace become single spaces. The widget shortens this to 170 characters ending
    // in "…".
    StringBuilder long_ = new StringBuilder("Hoy");
    for (int i = 0; i < 60; i++) long_.append(" Dios   te\nama.");
    // The newline is escaped as \n for JSON. The 2001-01-01 entry never matches today, so only the
    // second entry can be picked.
    write("reflexiones-programadas.json", "[{\"date\":\"2001-01-01\",\"title\":\"Otro día\",\"reflection\":\"No\"},"
        + "{\"date\":\"" + today() + "\",\"title\":\"Nochebuena\",\"reflection\":\"" + long_.toString().replace("\n", "\\n") + "\"}]");
    update();
    assertEquals("Nochebuena", text(R.id.widget_title));
    String reflection = text(R.id.widget_reflection);
    assertEquals(170, reflection.length());
    assertTrue(reflection.startsWith("Hoy Dios te ama. Dios te ama."));
    assertTrue(reflection.endsWith("…"));
    Locale ec = new Locale("es", "EC");
    // For 24 December this gives "REFLEXIÓN · 24 DE DICIEMBRE" after uppercasing in es-EC.
    SimpleDateFormat label = new SimpleDateFormat("'REFLEXIÓN · 'd 'de' MMMM", ec);
    label.setTimeZone(ZONE);
    assertEquals(label.format(new Date()).toUpperCase(ec), text(R.id.widget_date));

    // With the file gone the server returns 404, and the widget keeps showing the entry it last
    // drew.
    Files.delete(root.resolve("data").resolve("reflexiones-programadas.json"));
    update();
    assertEquals("Nochebuena", text(R.id.widget_title));
    assertEquals(reflection, text(R.id.widget_reflection));
  }

  @Test public void withoutADatedEntryTheDayRotatesTheGeneralList() throws Exception {
    write("reflexiones-programadas.json", "[{\"date\":\"2001-01-01\",\"title\":\"Otro día\",\"reflection\":\"No\"}]");
    write("reflexiones.json", "[{\"title\":\"Cero\",\"reflection\":\"a\"},{\"title\":\"Uno\",\"reflection\":\"b\"},{\"title\":\"Dos\",\"reflection\":\"c\"}]");
    update();
    String[] titles = {"Cero", "Uno", "Dos"};
    // With no entry for today, the title comes from reflexiones.json at index day-of-year mod 3.
    // For example, day 358 gives 358 % 3 = 1, which is "Uno".
    assertEquals(titles[Calendar.getInstance(ZONE, Locale.US).get(Calendar.DAY_OF_YEAR) % 3], text(R.id.widget_title));
  }

  /**
   * Each button starts MainActivity with a vlumen_route extra: "vli" for chat and "reflexiona" for
   * read.
   */
  @Test public void buttonsOpenTheAppOnTheirRoute() throws Exception {
    update();
    shadowOf(manager).getViewFor(ID).findViewById(R.id.widget_chat).performClick();
    Intent chat = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("vli", chat.getStringExtra("vlumen_route"));
    shadowOf(manager).getViewFor(ID).findViewById(R.id.widget_read).performClick();
    assertEquals("reflexiona", shadowOf(app).getNextStartedActivity().getStringExtra("vlumen_route"));
  }
}
