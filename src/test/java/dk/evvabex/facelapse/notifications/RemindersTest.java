/*
 * Tests reminders across their screens and system hooks. One test takes a reminder through the
 * editor, its row in the reminders list, the alarm it schedules, switching it off and on, a
 * re-edit and a delete. Another fires the alarms of two reminders to check their notifications and
 * what tapping one opens, and that a boot broadcast schedules the alarms again. The third checks
 * that the editor's settings item opens only the notification settings page and that
 * SettingsActivity refuses other fragments. The alarms field records scheduled alarms, and
 * startEdit turns the last started intent into a running editor.
 */
package dk.evvabex.facelapse.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.TestData;
import dk.evvabex.facelapse.activities.CameraActivity;
import dk.evvabex.facelapse.activities.EditNotificationActivity;
import dk.evvabex.facelapse.activities.MainActivity;
import dk.evvabex.facelapse.activities.SettingsActivity;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.objects.Reminder;
import dk.evvabex.facelapse.providers.PrefProvider;
import dk.evvabex.facelapse.receiver.BootReceiver;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's AlarmManager; it records set and cancel calls, so tests can
     * count scheduled alarms and read back their PendingIntents.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void newReminderIsListedArmedSwitchedOffEditedAndDeleted() {
        Project p = TestData.project(app, "P");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The new-reminder menu item starts EditNotificationActivity, and startEdit builds it from
        // that intent.
        shadowOf(main).clickMenuItem(R.id.action_new_reminder);
        EditNotificationActivity edit = startEdit(main);
        TimePicker timePicker = (TimePicker) edit.findViewById(R.id.timePicker);
        timePicker.setCurrentHour(8);
        timePicker.setCurrentMinute(30);
        ((EditText) edit.findViewById(R.id.editTextFrequency)).setText("2");
        ((Spinner) edit.findViewById(R.id.spinnerFrequency)).setSelection(2);
        ((Spinner) edit.findViewById(R.id.spinnerProjectLink)).setSelection(1);
        // Confirming saves the reminder and finishes the editor.
        edit.findViewById(R.id.fabConfirmNotification).performClick();
        assertTrue(edit.isFinishing());

        // The expected next trigger is today at 08:30, or two days on if that time has already
        // passed. For example, run at 09:00, 08:30 today is past, so the next trigger is 08:30 two
        // days later, matching the frequency of 2 shown as "every other day".
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 8);
        next.set(Calendar.MINUTE, 30);
        // set() leaves seconds and milliseconds at their current values; only day, hour and minute
        // are compared below.
        if (next.before(Calendar.getInstance())) next.add(Calendar.DATE, 2);
        shadowOf(main).clickMenuItem(R.id.action_reminders);
        GridView grid = (GridView) main.findViewById(R.id.gridViewMain);
        NotificationsListAdapter adapter = (NotificationsListAdapter) grid.getAdapter();
        // Exactly one reminder is listed after the first save.
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, grid);
        assertEquals("every other day", text(row, R.id.textViewFrequency));
        assertEquals("P", text(row, R.id.textViewProjectName));
        assertEquals(DateFormat.getDateFormat(app).format(next.getTime()), text(row, R.id.textViewNextDate));
        assertEquals(DateFormat.getTimeFormat(app).format(next.getTime()), text(row, R.id.textViewTime));
        // Saving an enabled reminder schedules exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar alarm = Calendar.getInstance();
        // The alarm is compared with the expected trigger by day of year, hour and minute only.
        alarm.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(next.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, alarm.get(Calendar.MINUTE));

        ((Switch) row.findViewById(R.id.notificationSwitch)).setChecked(false);
        // Switching the row off cancels its alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Editing: an empty frequency saves as 1.
        grid.performItemClick(row, 0, 0);
        // Tapping the row opens the editor on this reminder, filled with its saved frequency and
        // hour.
        edit = startEdit(main);
        assertEquals("2", ((EditText) edit.findViewById(R.id.editTextFrequency)).getText().toString());
        assertEquals(8, (int) ((TimePicker) edit.findViewById(R.id.timePicker)).getCurrentHour());
        ((EditText) edit.findViewById(R.id.editTextFrequency)).setText("");
        edit.findViewById(R.id.fabConfirmNotification).performClick();
        // The edit happened in another activity, so the adapter is refreshed. A count that stays
        // at 1 shows the edit replaced the reminder rather than adding a second one.
        adapter.notifyDataSetChanged();
        assertEquals(1, adapter.getCount());
        // The empty frequency was saved as 1 and is shown as "every day".
        assertEquals("every day", text(adapter.getView(0, null, grid), R.id.textViewFrequency));

        // A deleted reminder's alarm is cancelled.
        ((Switch) adapter.getView(0, null, grid).findViewById(R.id.notificationSwitch)).setChecked(true);
        // Switching back on re-arms one alarm, so the delete below has an alarm to cancel.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The earlier row view is reused; the click handler only needs position 0.
        grid.performItemClick(row, 0, 0);
        edit = startEdit(main);
        // The delete item is sent straight to onOptionsItemSelected through a RoboMenuItem
        // carrying its id.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation is an AlertDialog, and its positive button deletes the reminder.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        adapter.notifyDataSetChanged();
        assertEquals(0, adapter.getCount());
        // The reminder is gone from the list, and its alarm is cancelled along with it.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmShowsNotificationThatOpensCameraOnProjectAndBootRearms() {
        Project p = TestData.project(app, "P");
        Reminder reminder = new Reminder(app);
        reminder.projectId = p.getId();
        // Saving is expected to schedule the reminder's alarm and to enable BootReceiver, as the
        // component-state check below confirms.
        ReminderNotifications.saveReminder(reminder, app);
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(boot));
        Project q = TestData.project(app, "Q");
        Reminder other = new Reminder(app);
        // A distinct id keeps the second reminder from overwriting the first; the ids are also
        // read back below as notification ids.
        other.id = reminder.id + 1;
        other.projectId = q.getId();
        ReminderNotifications.saveReminder(other, app);
        // With vibrate on, each notification should carry DEFAULT_VIBRATE.
        PrefProvider.setBoolean(app, "KEY_NOTIFICATION_VIBRATE", true);

        // The list is copied first, so alarms that onReceive sets or replaces don't change the
        // list being looped over.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            // Each alarm's saved broadcast intent goes straight to AlarmReceiver, as it would when
            // the alarm fires.
            new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        }
        ShadowNotificationManager shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // One notification per reminder.
        assertEquals(2, shown.size());
        // Notifications are posted under the reminder's id cast to int.
        Notification notification = shown.getNotification((int) reminder.id);
        assertEquals("Add a picture to P", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
        // Two alarms are still scheduled after firing, so each reminder was set again for its next
        // occurrence.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The other notification's tap intent carries Q's id, so each notification opens its own
        // project.
        assertEquals(q.getId(), shadowOf(shown.getNotification((int) other.id).contentIntent)
                .getSavedIntent().getLongExtra(MainActivity.KEY_PROJECT_ID, 0));

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(1, open.getIntExtra(MainActivity.KEY_NOTIFICATION_ACTION, 0));
        // Starting MainActivity with the tap intent must make P the current project and go
        // straight to the camera.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(p.getId(), PrefProvider.getCurrentProjectId(app));
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // One alarm is cancelled so the boot receiver has something to restore. The count returns
        // to two only if the receiver schedules every saved reminder again.
        alarmManager.cancel(alarms.getNextScheduledAlarm().operation);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void reminderSettingsOpenTheNotificationPageOnly() {
        EditNotificationActivity edit = Robolectric.setupActivity(EditNotificationActivity.class);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(edit).getNextStartedActivity();
        // The settings item asks PreferenceActivity to open the notification fragment directly.
        assertEquals(SettingsActivity.NotificationPreferenceFragment.class.getName(),
                intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        // EXTRA_NO_HEADERS makes PreferenceActivity show just that fragment, without the header
        // list.
        assertTrue(intent.getBooleanExtra(PreferenceActivity.EXTRA_NO_HEADERS, false));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling lets the fragment transaction commit before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertTrue(page instanceof SettingsActivity.NotificationPreferenceFragment);
        // Each notification preference key must be present on that page.
        for (String key : new String[]{"KEY_NOTIFICATION_SOUND_ON", "KEY_NOTIFICATION_SOUND",
                "KEY_NOTIFICATION_VIBRATE", "KEY_NOTIFICATION_LIGHTS"}) {
            assertNotNull(key, page.findPreference(key));
        }

        // PreferenceActivity calls isValidFragment before showing a fragment named in the intent
        // and throws IllegalArgumentException naming the class when it is refused, so a plain
        // Fragment must fail setup.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, android.app.Fragment.class.getName());
        try {
            Robolectric.buildActivity(SettingsActivity.class, intent).setup();
            fail("unknown fragment accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains(android.app.Fragment.class.getName()));
        }
    }

    private EditNotificationActivity startEdit(MainActivity main) {
        // Robolectric only records started intents, so the editor last started by main is built
        // from that intent and run through setup.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(EditNotificationActivity.class, intent).setup().get();
    }

    /**
     * Reads a child TextView's text from a list row as a String.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
