/*
 * Stores reminders as one JSON array string in the default shared preferences and keeps their
 * alarms and notifications in step with that store. Every write goes through saveReminders, which
 * serializes the whole list, commits it and then calls enableAlarms. enableAlarms turns the boot
 * receiver on and re-reads the store, setting a wake-up alarm at the next time of each active
 * reminder and cancelling each inactive one. When an alarm fires, makeAndShowReminder posts the
 * notification and calls enableAlarms again, which schedules the following occurrence.
 */
package dk.evvabex.facelapse.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import dk.evvabex.facelapse.Handler.ProjectHandler;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.activities.EditNotificationActivity;
import dk.evvabex.facelapse.activities.MainActivity;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.objects.Reminder;
import dk.evvabex.facelapse.providers.PrefProvider;
import dk.evvabex.facelapse.receiver.BootReceiver;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderNotifications {
    /**
     * This preference key holds the serialized reminder array; a missing value means there are no
     * reminders.
     */
    private static final String KEY_NOTIFICATIONS_JSON = "KEY_NOTIFICATIONS_JSON";
    private static final String TAG = ReminderNotifications.class.toString();
    /**
     * These keys name the user's notification preferences: whether sound is on, which sound URI to
     * play, and whether to add the default lights and vibration.
     */
    private static final String KEY_NOTIFICATION_SOUND_ON = "KEY_NOTIFICATION_SOUND_ON";
    private static final String KEY_NOTIFICATION_SOUND = "KEY_NOTIFICATION_SOUND";
    private static final String KEY_NOTIFICATION_LIGHTS = "KEY_NOTIFICATION_LIGHTS";
    private static final String KEY_NOTIFICATION_VIBRATE = "KEY_NOTIFICATION_VIBRATE";

    public static void makeAndShowReminder(Context context, long reminderid) {
        Log.d(TAG, "makeAndShowReminder: ");
        // The reminder's project may be gone. The notification is still shown, but with generic
        // text and without the project extras.
        Reminder reminder = getReminder(reminderid, context);
        Project project = null;
        if (reminder != null)
            project = ProjectHandler.getProject(context, reminder.projectId);
        // Example: a reminder for a project named Garden gives "Add a picture to Garden" and sends
        // MainActivity the project extras. With no project, the text stays "Add a picture" and no
        // extras are added.
        String contentText = "Add a picture";
        Intent intent = new Intent(context, MainActivity.class);
        if (project != null) {
            contentText += " to " + project.getName();
            intent.putExtra(MainActivity.KEY_NOTIFICATION_ACTION, 1);
            intent.putExtra(MainActivity.KEY_PROJECT_ID, project.getId());
        }
        // The reminder id, truncated to int, is the request code, so each reminder's notification
        // keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) reminderid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.facelapse_logo_notification)
                .setContentTitle("Scheduled image")
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The chosen sound is used only when the sound switch is on. If no sound was chosen, it
        // falls back to the system notification sound URI.
        if (PrefProvider.getBoolean(context, KEY_NOTIFICATION_SOUND_ON))
            mBuilder.setSound(Uri.parse(PrefProvider.defaultPrefs(context).getString(KEY_NOTIFICATION_SOUND, "content://settings/system/notification_sound")));

        // Creates the notification
        Notification notification = mBuilder.build();
        // Vibration and lights are OR-ed into the built notification's defaults, so adding one
        // keeps the other.
        if (PrefProvider.getBoolean(context, KEY_NOTIFICATION_VIBRATE))
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        if (PrefProvider.getBoolean(context, KEY_NOTIFICATION_LIGHTS))
            notification.defaults |= Notification.DEFAULT_LIGHTS;

        // Using the reminder id as the notification id makes a repeat fire replace that reminder's
        // earlier notification. Because each alarm is set once, the enableAlarms call below is
        // what schedules the next occurrence.
        int mNotificationId = (int) reminderid;
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Issues the notification
        mNotifyMgr.notify(mNotificationId, notification);
        //re-add the next notification
        enableAlarms(context);
    }

    /**
     * Builds a fresh list from the stored JSON on each call, so changes to the returned reminders
     * stay local until saved. A missing key gives an empty list, and a JSON error keeps the
     * reminders parsed before it and drops the rest.
     */
    public static ArrayList<Reminder> getReminders(Context context) {
        ArrayList<Reminder> reminders = new ArrayList<>();
        String string = PrefProvider.defaultPrefs(context).getString(KEY_NOTIFICATIONS_JSON, null);

        if (string != null) {

            try {
                JSONArray jsonNotifications = new JSONArray(string);
                for (int i = 0; i < jsonNotifications.length(); i++) {
                    JSONObject object = jsonNotifications.getJSONObject(i);
                    Reminder reminder = new Reminder(object, context);
                    reminders.add(reminder);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return reminders;
    }

    public static void saveReminders(ArrayList<Reminder> reminders, Context context) {
        JSONArray jsonArray = new JSONArray();
        for (Reminder reminder : reminders) {
            reminder.getNext();
            jsonArray.put(reminder.toJson());
        }
        // commit writes before returning, and enableAlarms then re-reads this list from
        // preferences.
        PrefProvider.defaultPrefs(context).edit().putString(KEY_NOTIFICATIONS_JSON, jsonArray.toString()).commit();

        //Start all the "next" notifications
        enableAlarms(context);
    }

    /**
     * Marks the boot receiver enabled without killing the app, then sets or cancels the alarm of
     * every stored reminder. It runs after each save and each shown notification.
     */
    public static void enableAlarms(Context context) {
        //Enable BootReceiver to automatically start on reboot
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        setNotifications(context);
    }

    /**
     * Each PendingIntent uses the reminder id as its request code with FLAG_UPDATE_CURRENT.
     * Setting an alarm again therefore replaces that reminder's earlier alarm, and cancel finds
     * it, since extras play no part in matching pending intents.
     */
    private static void setNotifications(Context context) {
        ArrayList<Reminder> reminders = ReminderNotifications.getReminders(context);
        for (Reminder reminder : reminders) {
            if (reminder.active) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.putExtra(AlarmReceiver.KEY_REMINDER_ID, reminder.id);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) reminder.id,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Log.d(TAG, "Setup the alarm activated" + reminder.getNext());
                // Only set for a single notification.
                alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getNext().getTimeInMillis(),
                        pendingIntent);
            } else {
                //disable the reminder
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.putExtra(AlarmReceiver.KEY_REMINDER_ID, reminder.id);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) reminder.id,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Log.d(TAG, "Setup the alarm unactivated");
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    /**
     * Removes every stored reminder with a matching id, cancels its alarm and saves the rest. An
     * id not in the store still has its alarm cancelled, and the store is rewritten unchanged.
     */
    public static void deleteReminder(Reminder reminder, Context context) {
        ArrayList<Reminder> reminders = ReminderNotifications.getReminders(context);
        Iterator<Reminder> reminderIterator = reminders.iterator();
        while (reminderIterator.hasNext()) {
            Reminder reminderRef = reminderIterator.next();
            if (reminderRef.id == reminder.id) reminderIterator.remove();
        }
        // The deleted reminder's alarm is cancelled as an inactive one's is.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // This intent carries no extras, yet it matches the scheduled one because extras are
        // ignored when pending intents are compared.
        alarmManager.cancel(PendingIntent.getBroadcast(context, (int) reminder.id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        saveReminders(reminders, context);
    }

    /**
     * Only disables the boot receiver; alarms already set stay scheduled.
     */
    public static void disableAlarms(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);

        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Reads the whole store and returns the first reminder with the given id, or null when none
     * matches.
     */
    public static Reminder getReminder(long reminderId, Context context) {
        ArrayList<Reminder> reminders = ReminderNotifications.getReminders(context);
        for (Reminder reminder : reminders) {
            if (reminder.id == reminderId) return reminder;
        }
        return null;
    }

    /**
     * Opens the edit screen with 0 under the reminder id key, where editReminder passes an
     * existing reminder's id.
     */
    public static void makeNew(Context context) {
        Intent intent = new Intent(context, EditNotificationActivity.class);
        intent.putExtra(AlarmReceiver.KEY_REMINDER_ID, 0);
        context.startActivity(intent);
    }

    /**
     * Replaces the stored reminder that has the same id at its old position, or appends the
     * reminder when its id is new. Either way the full list is saved and the alarms are
     * rescheduled. Example: saving id 7 into stored ids [3, 7, 9] swaps the middle entry, while
     * saving id 12 gives [3, 7, 9, 12].
     */
    public static void saveReminder(Reminder reminder, Context context) {
        ArrayList<Reminder> reminders = ReminderNotifications.getReminders(context);
        for (int i = 0; i < reminders.size(); i++) {
            Reminder refReminder = reminders.get(i);
            if (reminder.id == refReminder.id) {
                reminders.remove(i);
                reminders.add(i, reminder);
                ReminderNotifications.saveReminders(reminders, context);
                return;
            }
        }
        reminders.add(reminder);
        ReminderNotifications.saveReminders(reminders, context);
    }

    /**
     * Opens the edit screen for an existing reminder, passing its id under the same key that
     * AlarmReceiver reads.
     */
    public static void editReminder(Context context, Reminder reminder) {
        Intent intent = new Intent(context, EditNotificationActivity.class);
        intent.putExtra(AlarmReceiver.KEY_REMINDER_ID, reminder.id);
        context.startActivity(intent);
    }
}
