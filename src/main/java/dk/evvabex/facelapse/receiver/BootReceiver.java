package dk.evvabex.facelapse.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dk.evvabex.facelapse.notifications.ReminderNotifications;

/**
 * Sets the reminder alarms again after a reboot. The manifest declares it disabled;
 * ReminderNotifications enables it once alarms are in use.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ReminderNotifications.enableAlarms(context);
        }
    }
}
