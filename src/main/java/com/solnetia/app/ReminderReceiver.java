/*
 * Receives one reminder alarm. Each alarm fires once, so after the slot's notification is shown
 * the slot is armed again for its next time.
 */
package com.solnetia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    int index = intent.getIntExtra("index", -1);
    ReminderScheduler.deliver(context, index);
    ReminderScheduler.scheduleSlot(context, index);
  }
}
