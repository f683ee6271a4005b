/*
 * Stores reminder state in one preferences file: "asked", "enabled", and for each slot
 * "<key>_enabled" and "<key>_time". Consent comes either from the custom dialog or from the
 * Android 13+ permission prompt, which completes in onPermissionResult. scheduleAll cancels and
 * then re-arms one alarm per enabled slot, each broadcasting to ReminderReceiver with its index.
 * deliver turns an index into a notification that opens MainActivity on a tab. getState and
 * updateSchedule exchange JSON and messages with the web layer, and notifyWeb tells MainActivity
 * the state changed.
 */
package com.solnetia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Daily reminders for VLUMEN's three prayer moments, scheduled with the alarm
 * manager and shown as notifications.
 */
public final class ReminderScheduler {
  /**
   * The caller must forward results to onPermissionResult, which ignores every other request code.
   */
  public static final int PERMISSION_REQUEST = 9191;
  private static final String CHANNEL = "vlumen_oracion_diaria";
  private static final String PREFS = "vlumen_native_reminders_v1";
  /**
   * KEYS, DEFAULT_TIMES and IDS are parallel arrays indexed by slot, so they must keep the same
   * length and order.
   */
  private static final String[] KEYS = { "morning", "mercy", "night" };
  private static final String[] DEFAULT_TIMES = { "07:00", "15:00", "21:00" };
  /**
   * Each id serves as the alarm request code, the notification id and the notification's content
   * request code.
   */
  private static final int[] IDS = { 9201, 9202, 9203 };

  private ReminderScheduler() {}

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static boolean permissionGranted(Context context) {
    // Below API 33 notifications need no runtime permission, so they count as granted.
    return Build.VERSION.SDK_INT < 33
        || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean isActive(Context context) {
    // Revoking the permission in system settings makes reminders inactive even though "enabled"
    // stays true.
    return prefs(context).getBoolean("enabled", false) && permissionGranted(context);
  }

  public static void maybeRequestConsent(final Activity activity) {
    SharedPreferences prefs = prefs(activity);
    if (prefs.getBoolean("asked", false)) {
      // On later launches this only re-arms alarms for an already active setup.
      if (isActive(activity)) scheduleAll(activity);
      return;
    }
    // One-time prompt; never repeated after "not now".
    prefs.edit().putBoolean("asked", true).apply();
    // On API 33+ without permission, the system prompt replaces the custom dialog, and "enabled"
    // is set from its result.
    if (Build.VERSION.SDK_INT >= 33 && !permissionGranted(activity)) {
      activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, PERMISSION_REQUEST);
    } else {
      new AlertDialog.Builder(activity)
          .setTitle("VLUMEN · Tres momentos para Dios")
          .setMessage("¿Deseas recibir hasta tres recordatorios diarios para leer el Evangelio, rezar la Coronilla y hacer tu oración de la noche? Puedes desactivarlos cuando quieras.")
          .setPositiveButton("Permitir recordatorios", (dialog, which) -> {
            prefs.edit().putBoolean("enabled", true).apply();
            scheduleAll(activity);
            notifyWeb(activity);
          })
          .setNegativeButton("Ahora no", (dialog, which) -> notifyWeb(activity))
          .show();
    }
  }

  public static void onPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != PERMISSION_REQUEST) return;
    // An empty result, as from a dismissed prompt, counts as a denial.
    boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    prefs(activity).edit().putBoolean("enabled", granted).apply();
    if (granted) scheduleAll(activity);
    else cancelAll(activity);
    notifyWeb(activity);
  }

  public static void requestEnable(Activity activity) {
    // Enabling from settings skips the dialog when permission is already held. Below API 33 this
    // branch is always taken.
    if (permissionGranted(activity)) {
      prefs(activity).edit().putBoolean("asked", true).putBoolean("enabled", true).apply();
      scheduleAll(activity);
      notifyWeb(activity);
    } else if (Build.VERSION.SDK_INT >= 33) {
      prefs(activity).edit().putBoolean("asked", true).apply();
      activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, PERMISSION_REQUEST);
    }
  }

  public static void disable(Context context) {
    prefs(context).edit().putBoolean("enabled", false).apply();
    cancelAll(context);
  }

  public static void ensureScheduled(Context context) {
    if (isActive(context)) scheduleAll(context);
  }

  private static boolean slotEnabled(Context context, String key) {
    // Slots without a stored flag count as enabled.
    return prefs(context).getBoolean(key + "_enabled", true);
  }

  private static String slotTime(Context context, int index) {
    return prefs(context).getString(KEYS[index] + "_time", DEFAULT_TIMES[index]);
  }

  private static PendingIntent pending(Context context, int index) {
    // A distinct action and request code per slot keep the three PendingIntents apart, and cancel
    // matches them by rebuilding the same intent.
    Intent intent = new Intent(context, ReminderReceiver.class).setAction("com.solnetia.app.REMINDER_" + KEYS[index]);
    intent.putExtra("index", index);
    return PendingIntent.getBroadcast(context, IDS[index], intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void cancelAll(Context context) {
    AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarm == null) return;
    for (int i = 0; i < KEYS.length; i++) alarm.cancel(pending(context, i));
  }

  public static void scheduleAll(Context context) {
    // Cancels first so slots that were disabled lose their previous alarm.
    cancelAll(context);
    if (!isActive(context)) return;
    for (int i = 0; i < KEYS.length; i++) scheduleSlot(context, i);
  }

  public static void scheduleSlot(Context context, int index) {
    if (index < 0 || index >= KEYS.length || !isActive(context) || !slotEnabled(context, KEYS[index])) return;
    try {
      // For example, "07:00" gives hour 7 and minute 0. A malformed stored time throws, and the
      // slot is simply left unscheduled.
      String[] time = slotTime(context, index).split(":");
      int hour = Integer.parseInt(time[0]);
      int minute = Integer.parseInt(time[1]);
      Calendar next = Calendar.getInstance();
      next.set(Calendar.HOUR_OF_DAY, hour);
      next.set(Calendar.MINUTE, minute);
      next.set(Calendar.SECOND, 0);
      next.set(Calendar.MILLISECOND, 0);
      // A time already past, or less than a second away, moves to tomorrow. At 15:30 the 15:00
      // slot is set for 15:00 the next day, in the device time zone.
      if (next.getTimeInMillis() <= System.currentTimeMillis() + 1000L) next.add(Calendar.DAY_OF_YEAR, 1);
      AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // setAndAllowWhileIdle arms a single, inexact firing, so the slot recurs only if
      // scheduleSlot runs again.
      if (alarm != null) alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pending(context, index));
    } catch (Exception ignored) {}
  }

  /**
   * Produces an object like
   * {"native":true,"active":…,"asked":…,"permission":…,"schedule":{"morning":{"enabled":…,"time":"07:00"},…}}.
   */
  public static String getState(Context context) {
    JSONObject out = new JSONObject();
    JSONObject schedule = new JSONObject();
    try {
      out.put("native", true);
      out.put("active", isActive(context));
      SharedPreferences prefs = prefs(context);
      out.put("asked", prefs.getBoolean("asked", false));
      out.put("permission", permissionGranted(context));
      for (int i = 0; i < KEYS.length; i++) {
        JSONObject slot = new JSONObject();
        slot.put("enabled", slotEnabled(context, KEYS[i]));
        slot.put("time", slotTime(context, i));
        schedule.put(KEYS[i], slot);
      }
      out.put("schedule", schedule);
    } catch (Exception ignored) {}
    return out.toString();
  }

  /**
   * Expects all three keys, each with "enabled" and "time". It returns "ok" or a Spanish message,
   * and a missing field goes through the generic failure message.
   */
  public static String updateSchedule(Context context, String body) {
    try {
      JSONObject in = new JSONObject(body);
      boolean[] enabled = new boolean[KEYS.length];
      String[] times = new String[KEYS.length];
      List<Integer> active = new ArrayList<>();
      for (int i = 0; i < KEYS.length; i++) {
        JSONObject slot = in.getJSONObject(KEYS[i]);
        enabled[i] = slot.getBoolean("enabled");
        times[i] = slot.getString("time");
        // Accepts only two-digit times from 00:00 to 23:59, so "7:00" is rejected.
        if (!times[i].matches("([01][0-9]|2[0-3]):[0-5][0-9]")) return "Hora inválida";
        String[] parts = times[i].split(":");
        // Converts to minutes since midnight, so 07:00 becomes 420. Disabled slots are validated
        // but not spaced.
        if (enabled[i]) active.add(Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]));
      }
      if (active.isEmpty()) return "Selecciona al menos un recordatorio";
      Collections.sort(active);
      // Every pair of consecutive reminders, wrapping past midnight, needs a two-hour gap.
      for (int i = 0; i < active.size(); i++) {
        int next = active.get(i + 1 < active.size() ? i + 1 : 0);
        // Defaults 420, 900 and 1260 give gaps of 480 and 360, plus 420 + 1440 − 1260 = 600 across
        // midnight. A single active slot gets a gap of 1440, while 21:00 and 22:30 give 90 and are
        // rejected.
        int gap = i + 1 < active.size() ? next - active.get(i) : next + 1440 - active.get(i);
        if (gap < 120) return "Deja dos horas entre recordatorios";
      }
      // Nothing is written until every slot has passed validation.
      SharedPreferences.Editor editor = prefs(context).edit();
      for (int i = 0; i < KEYS.length; i++) {
        editor.putBoolean(KEYS[i] + "_enabled", enabled[i]);
        editor.putString(KEYS[i] + "_time", times[i]);
      }
      editor.apply();
      scheduleAll(context);
      return "ok";
    } catch (Exception error) {
      return "No se pudieron guardar los horarios";
    }
  }

  private static void channel(Context context) {
    // Channels exist only from API 26. Creating one with an existing id is allowed, so this runs
    // before every notification.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL, "VLUMEN · Momentos de oración", NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("Recordatorios diarios del Evangelio, la Coronilla y la oración de la noche.");
    nm.createNotificationChannel(channel);
  }

  public static void deliver(Context context, int index) {
    // Re-checks the state because an alarm may fire after reminders or this slot were turned off.
    if (index < 0 || index >= KEYS.length || !isActive(context) || !slotEnabled(context, KEYS[index])) return;
    String title;
    String body;
    String tab;
    if (index == 0) {
      // On Sundays the morning slot points to the Mass tab instead of the daily Gospel.
      boolean sunday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
      title = sunday ? "VLUMEN · Hoy nos espera la Santa Misa" : "VLUMEN · Evangelio del día";
      body = sunday ? "Un encuentro con Jesús en la Eucaristía. Acompaña tu domingo con su Palabra." : "Comienza tu jornada escuchando la Palabra de Dios. Una pausa para encontrarte con Jesús.";
      tab = sunday ? "misa" : "hoy";
    } else if (index == 1) {
      title = "VLUMEN · Hora de la Misericordia";
      body = "Son las tres. Un momento para rezar la Coronilla de la Divina Misericordia.";
      tab = "ora";
    } else {
      title = "VLUMEN · Oración de la noche";
      body = "Entrega tu día al Señor. Agradece, descansa y confía en su amor.";
      tab = "ora";
    }
    show(context, IDS[index], title, body, tab);
  }

  public static void showTest(Context context) {
    if (!isActive(context)) return;
    // Uses id 9299, outside the slot ids, so a test never replaces a real reminder.
    show(context, 9299, "VLUMEN · Aviso de prueba", "Tus recordatorios diarios están listos. Que cada pausa te acerque a Dios.", "hoy");
  }

  private static void show(Context context, int id, String title, String body, String tab) {
    channel(context);
    Intent intent = new Intent(context, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // MainActivity receives the tab to open through this extra.
    intent.putExtra("vlumen_tab", tab);
    PendingIntent pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(context, CHANNEL)
        : new Notification.Builder(context);
    builder.setSmallIcon(R.drawable.vlumen_icon)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(pending)
        .setAutoCancel(true)
        .setShowWhen(true)
        .setWhen(System.currentTimeMillis());
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Permission is checked again at post time, since it can be revoked after scheduling.
    if (nm != null && permissionGranted(context)) nm.notify(id, builder.build());
  }

  public static void notifyWeb(final Activity activity) {
    if (activity instanceof MainActivity) {
      // Only MainActivity is notified, posted 200 ms later on the main thread.
      new Handler(Looper.getMainLooper()).postDelayed(() -> ((MainActivity) activity).notifyReminderStateChanged(), 200);
    }
  }
}
