/*
 * Keeps a home-screen widget showing a daily reflection. onUpdate first paints every widget from
 * text cached in the "daily_widget" preferences, then hands the same ids to refresh on a shared
 * single-thread executor. refresh looks for a scheduled entry whose "date" equals today in the
 * fixed Guayaquil zone, and otherwise falls back to a rotating entry from the general list. It
 * then caches title, reflection and date label and repaints, so the cache is the only state shared
 * between the two passes. goAsync keeps the broadcast alive until the worker calls finish.
 */
package com.solnetia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyWidget extends AppWidgetProvider {
  private static final String BASE = "https://widget-data.example";
  private static final TimeZone ZONE = TimeZone.getTimeZone("America/Guayaquil");
  /**
   * One worker thread runs refreshes one at a time, so overlapping updates never write the
   * preferences concurrently.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    for (int id : ids) render(context, manager, id);
    // The application context is passed because the work outlives this receiver call.
    refresh(context.getApplicationContext(), manager, ids, goAsync());
  }

  private static void render(Context context, AppWidgetManager manager, int id) {
    SharedPreferences p = context.getSharedPreferences("daily_widget", Context.MODE_PRIVATE);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.daily_widget);
    views.setTextViewText(R.id.widget_title, p.getString("title", "Una luz para hoy"));
    views.setTextViewText(R.id.widget_date, p.getString("date", "REFLEXIÓN DEL DÍA"));
    // Each default is shown only until the first successful refresh writes that key.
    views.setTextViewText(R.id.widget_reflection, p.getString("reflection", "Vli te acompaña. Abre tu reflexión y regálate un momento con Dios."));
    views.setOnClickPendingIntent(R.id.widget_root, routeIntent(context, id, "reflexiona"));
    views.setOnClickPendingIntent(R.id.widget_bli_flipper, routeIntent(context, id, "vli"));
    views.setOnClickPendingIntent(R.id.widget_chat, routeIntent(context, id, "vli"));
    views.setOnClickPendingIntent(R.id.widget_read, routeIntent(context, id, "reflexiona"));
    manager.updateAppWidget(id, views);
  }

  private static PendingIntent routeIntent(Context context, int id, String route) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.putExtra("vlumen_route", route);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request codes differ per widget and route, so FLAG_UPDATE_CURRENT cannot overwrite another
    // button's extras. For example, widget 7 gets 71 for "vli" and 72 for "reflexiona", and the
    // two buttons sharing a route share one PendingIntent.
    return PendingIntent.getActivity(context, id * 10 + ("vli".equals(route) ? 1 : 2), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void refresh(Context context, AppWidgetManager manager, int[] ids, BroadcastReceiver.PendingResult pending) {
    EXECUTOR.execute(() -> {
      try {
        String key = dateKey();
        // The "vlumen.widget.base" system property points the widget at another data server.
        String base = System.getProperty("vlumen.widget.base", BASE);
        JSONObject selected = findForDate(fetchArray(base + "/data/reflexiones-programadas.json"), key);
        if (selected == null) {
          JSONArray daily = fetchArray(base + "/data/reflexiones.json");
          // Rotates by day of year in the same zone. For example, with 40 entries, day 45 picks
          // index 5.
          if (daily.length() > 0) selected = daily.getJSONObject(Math.floorMod(Calendar.getInstance(ZONE, Locale.US).get(Calendar.DAY_OF_YEAR), daily.length()));
        }
        if (selected != null) {
          String title = selected.optString("title", "Una luz para hoy");
          String reflection = compact(selected.optString("reflection", "Hoy puedes regalarte un momento con Dios."), 170);
          // Builds the label from the current date in the Guayaquil zone and the Ecuadorian Spanish
          // locale, then upper-cases it with that same locale.
          SimpleDateFormat label = new SimpleDateFormat("'REFLEXIÓN · 'd 'de' MMMM", new Locale("es", "EC"));
          label.setTimeZone(ZONE);
          String date = label.format(new Date()).toUpperCase(new Locale("es", "EC"));
          context.getSharedPreferences("daily_widget", Context.MODE_PRIVATE).edit().putString("title", title).putString("reflection", reflection).putString("date", date).apply();
          for (int id : ids) render(context, manager, id);
        }
      } catch (Exception ignored) {
      } finally { pending.finish(); }
    });
  }

  private static JSONObject findForDate(JSONArray array, String key) throws Exception {
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.getJSONObject(i);
      // optString returns an empty string for a missing date, so such items never match the
      // yyyy-MM-dd key.
      if (key.equals(item.optString("date"))) return item;
    }
    return null;
  }

  private static JSONArray fetchArray(String address) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    // Connect and read are each limited to 8 seconds. A non-success status makes getInputStream
    // throw to the caller.
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept", "application/json");
    try {
      InputStream input = connection.getInputStream();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      // Stop reading once about 500 KB have been buffered.
      while (true) {
        int read = input.read(chunk);
        if (read == -1 || buffer.size() >= 512000) break;
        buffer.write(chunk, 0, read);
      }
      input.close();
      return new JSONArray(buffer.toString("UTF-8"));
    } finally { connection.disconnect(); }
  }

  private static String dateKey() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    format.setTimeZone(ZONE);
    return format.format(new Date());
  }

  private static String compact(String value, int limit) {
    String out = value == null ? "" : value.replaceAll("\\s+", " ").trim();
    if (out.length() <= limit) return out;
    // Keeps limit minus one characters and then adds the ellipsis, so the result never exceeds the
    // limit. With 170, a 300-character text becomes 169 characters plus "…".
    return out.substring(0, limit - 1).trim() + "…";
  }
}
