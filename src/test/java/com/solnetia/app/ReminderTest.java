/*
 * Tests the VLumenAvisos reminder bridge together with the alarms and notifications it controls.
 * The schedule has three slots, morning, mercy and night. Enabling with notification permission
 * arms one alarm per enabled slot, disabling cancels them, and getState returns the schedule and
 * an active flag as JSON text. updateSchedule checks the whole schedule and answers with a message
 * before anything is stored. Firing a slot's alarm posts that slot's notification and arms the
 * slot again, while an alarm for a disabled slot, or one arriving after disable, posts nothing.
 */
package com.solnetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ReminderTest extends AppTest {
  /**
   * The format arguments are, in order: morning time, mercy enabled, night enabled, night time.
   * Morning is always enabled and mercy is fixed at 15:00.
   */
  private static final String SCHEDULE = "{\"morning\":{\"enabled\":true,\"time\":\"%s\"},\"mercy\":{\"enabled\":%s,\"time\":\"15:00\"},\"night\":{\"enabled\":%s,\"time\":\"%s\"}}";

  private List<ScheduledAlarm> alarms() {
    // The size of this list is the number of armed slots.
    return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
  }

  private NotificationManager notifications() {
    return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Granting before requestEnable makes it activate at once instead of prompting.
   */
  private void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  private JSONObject state() throws Exception {
    return new JSONObject((String) call("VLumenAvisos", "getState"));
  }

  @Test public void stateStartsWithTheDefaultTimes() throws Exception {
    start();
    JSONObject schedule = state().getJSONObject("schedule");
    assertEquals("07:00", schedule.getJSONObject("morning").getString("time"));
    assertEquals("15:00", schedule.getJSONObject("mercy").getString("time"));
    assertEquals("21:00", schedule.getJSONObject("night").getString("time"));
    assertEquals(false, state().getBoolean("active"));
  }

  @Test public void enablingWithPermissionArmsEverySlotAndDisableCancels() throws Exception {
    start();
    grant();
    call("VLumenAvisos", "requestEnable");
    assertEquals(true, state().getBoolean("active"));
    // Three alarms, one per enabled default slot.
    assertEquals(3, alarms().size());
    call("VLumenAvisos", "disable");
    assertEquals(0, alarms().size());
    assertEquals(false, state().getBoolean("active"));
  }

  @Test public void enablingWithoutPermissionFollowsThePromptResult() throws Exception {
    start();
    call("VLumenAvisos", "requestEnable");
    // Without permission, requestEnable prompts with code 9191 and arms nothing. A granted result
    // activates and arms all three slots, and a later denied result turns reminders off and
    // cancels them.
    assertEquals(9191, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals(0, alarms().size());
    grant();
    activity.onRequestPermissionsResult(9191, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(true, state().getBoolean("active"));
    assertEquals(3, alarms().size());
    activity.onRequestPermissionsResult(9191, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(false, state().getBoolean("active"));
    assertEquals(0, alarms().size());
  }

  @Test public void scheduleIsCheckedBeforeAnythingIsWritten() throws Exception {
    start();
    grant();
    call("VLumenAvisos", "requestEnable");
    // A one-digit hour such as 7:00 is refused as an invalid time.
    assertEquals("Hora inválida", call("VLumenAvisos", "updateSchedule", String.format(SCHEDULE, "7:00", true, true, "21:00")));
    assertEquals("Selecciona al menos un recordatorio", call("VLumenAvisos", "updateSchedule", "{\"morning\":{\"enabled\":false,\"time\":\"07:00\"},\"mercy\":{\"enabled\":false,\"time\":\"15:00\"},\"night\":{\"enabled\":false,\"time\":\"21:00\"}}"));
    // Morning 22:30 and night 21:00 are only 90 minutes apart with mercy off, so the schedule is
    // refused.
    assertEquals("Deja dos horas entre recordatorios", call("VLumenAvisos", "updateSchedule", String.format(SCHEDULE, "22:30", false, true, "21:00")));
    // 00:30 and 23:30 are only 60 minutes apart across midnight, so the gap is measured around the
    // day.
    assertEquals("Deja dos horas entre recordatorios", call("VLumenAvisos", "updateSchedule", String.format(SCHEDULE, "00:30", false, true, "23:30")));
    // A morning slot with no fields fails while saving.
    assertEquals("No se pudieron guardar los horarios", call("VLumenAvisos", "updateSchedule", "{\"morning\":{}}"));
    // After every refused update the stored morning time is still 07:00.
    assertEquals("07:00", state().getJSONObject("schedule").getJSONObject("morning").getString("time"));
    // A valid schedule with night disabled stores 06:30, turns night off and leaves two armed
    // alarms.
    assertEquals("ok", call("VLumenAvisos", "updateSchedule", String.format(SCHEDULE, "06:30", true, false, "21:00")));
    JSONObject schedule = state().getJSONObject("schedule");
    assertEquals("06:30", schedule.getJSONObject("morning").getString("time"));
    assertEquals(false, schedule.getJSONObject("night").getBoolean("enabled"));
    assertEquals(2, alarms().size());
  }

  @Test public void testNotificationOnlyWhileActive() throws Exception {
    start();
    // Before activation showTest posts nothing. Once active, it posts notification 9299.
    call("VLumenAvisos", "showTest");
    assertEquals(0, shadowOf(notifications()).size());
    grant();
    call("VLumenAvisos", "requestEnable");
    call("VLumenAvisos", "showTest");
    assertEquals("VLUMEN · Aviso de prueba", shadowOf(notifications()).getNotification(9299).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test public void consentIsAskedOnceAfterStart() {
    start();
    // No request has been made at 1700 ms, and the consent prompt with code 9191 has appeared by
    // 1800 ms. A second start in the same test makes no request within 1800 ms, so the prompt is
    // asked only once.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
    assertNull(shadowOf(activity).getLastRequestedPermission());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(9191, shadowOf(activity).getLastRequestedPermission().requestCode);
    start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test public void alarmPostsTheSlotNotificationOpeningItsTabAndRearms() throws Exception {
    start();
    grant();
    call("VLumenAvisos", "requestEnable");
    ScheduledAlarm mercy = null;
    // Picks the alarm whose intent carries index 1; the title checked below is the mercy slot's.
    for (ScheduledAlarm alarm : alarms()) if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("index", -1) == 1) mercy = alarm;
    AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    // Firing delivers the broadcast, which posts notification 9202 on the vlumen_oracion_diaria
    // channel. The slot is armed again, so the count is still 3.
    shadowOf(manager).fireAlarm(mercy);
    shadowOf(Looper.getMainLooper()).idle();
    Notification notification = shadowOf(notifications()).getNotification(9202);
    assertEquals("VLUMEN · Hora de la Misericordia", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("vlumen_oracion_diaria", notification.getChannelId());
    assertEquals(3, alarms().size());
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    // Launching with the notification's tap intent loads the #ora route.
    start(tap);
    assertEquals("https://webapp.example/app#ora", web().getLastLoadedUrl());

    // cancelAll clears the earlier notification so the final count covers only the next two
    // broadcasts. The first resends index 1 after mercy was disabled, and the second sends index 0
    // after disable; neither may post a notification.
    Intent alarm = shadowOf(mercy.operation).getSavedIntent();
    notifications().cancelAll();
    call("VLumenAvisos", "updateSchedule", String.format(SCHEDULE, "07:00", false, true, "21:00"));
    activity.sendBroadcast(alarm);
    shadowOf(Looper.getMainLooper()).idle();
    call("VLumenAvisos", "disable");
    activity.sendBroadcast(alarm.putExtra("index", 0));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shadowOf(notifications()).size());
  }
}
