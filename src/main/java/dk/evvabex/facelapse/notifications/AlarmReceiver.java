/*
 * Handles the alarm broadcasts set for each reminder, reading the reminder id extra and passing it
 * on to show that reminder's notification.
 */
package dk.evvabex.facelapse.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String KEY_REMINDER_ID = "KEY_REMINDER_ID";

    @Override
    public void onReceive(Context context, Intent intent) {

        ReminderNotifications.makeAndShowReminder(context, intent.getExtras().getLong(KEY_REMINDER_ID));
    }
}
