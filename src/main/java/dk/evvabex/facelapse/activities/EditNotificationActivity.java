/*
 * Creates or edits one reminder and links it to a project. onCreate loads the reminder named by
 * the intent extra, or makes a new one when the extra is absent or 0, then fills the time picker,
 * frequency field, unit spinner and project spinner from it. The confirm button's listener reads
 * those widgets back into the reminder, saves it through ReminderNotifications and closes the
 * screen. The options menu offers Up, notification settings and a delete dialog, with
 * deleteCurrent removing the reminder and closing the screen. Analytics events are sent for saves,
 * menu choices and each resume.
 */
package dk.evvabex.facelapse.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.evvabex.facelapse.AnalyticsApplication;
import dk.evvabex.facelapse.Handler.ProjectHandler;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.dialogs.DeleteDialogFragment;
import dk.evvabex.facelapse.notifications.ReminderNotifications;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.objects.Reminder;
import dk.evvabex.facelapse.providers.PrefProvider;

import java.util.ArrayList;
import java.util.Calendar;

public class EditNotificationActivity extends AppCompatActivity implements DeleteDialogFragment.DeleteInterface {
    public static final String KEY_REMINDER_ID = "KEY_REMINDER_ID";
    private static final String TAG = EditNotificationActivity.class.toString();
    /**
     * Reminder being edited; onCreate sets it before any widget is filled, and the confirm
     * listener writes straight into its fields.
     */
    Reminder reminder;
    /**
     * Projects in the order shown on the project spinner, offset by one because position 0 is the
     * none entry.
     */
    ArrayList<Project> projects;
    private Tracker mTracker;

    @Bind(R.id.timePicker)
    TimePicker timePicker;
    @Bind(R.id.editTextFrequency)
    EditText editTextFrequency;
    @Bind(R.id.spinnerFrequency)
    Spinner spinnerFrequency;
    @Bind(R.id.spinnerProjectLink)
    Spinner spinnerProjectLink;
    @Bind(R.id.fabConfirmNotification)
    FloatingActionButton fabConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_edit_notification);
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(PrefProvider.getCurrentProjectId(this) != 0) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // An id of 0, which is also the result when the extra is missing, means a new reminder.
        long reminderId = getIntent().getLongExtra(KEY_REMINDER_ID, 0);
        if(reminderId == 0)
            reminder = new Reminder(this);
        else
            reminder = ReminderNotifications.getReminder(reminderId, this);

        timePicker.setIs24HourView(true);
        // The picker starts at the hour and minute of the reminder's next occurrence, shown in
        // 24-hour form.
        timePicker.setCurrentHour(reminder.getNext().get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(reminder.getNext().get(Calendar.MINUTE));

        editTextFrequency.setText(reminder.intervalValue+"");
        setFreqSelection();
        setProjectsSpinner();

        fabConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String freqString = editTextFrequency.getText().toString();
                // Empty or non-positive input falls back to 1, so 0 and -3 both become 1 while 5
                // stays 5.
                if(freqString.isEmpty() || Double.parseDouble(freqString) <= 0)
                    freqString = "1";
                int frequency = Integer.parseInt(freqString);
                // The unit is read from the frequencyUnits array at the spinner's position, so the
                // array must list units in the same order that setFreqSelection maps them to
                // positions.
                int timeUnit = getResources().getIntArray(R.array.frequencyUnits)[spinnerFrequency.getSelectedItemPosition()];
                reminder.intervalValue = frequency;
                reminder.intervalUnit = timeUnit;
                // Next time is today with the picked hour and minute; seconds and milliseconds
                // keep the current clock's values, so picking 08:00 at 14:30:45 gives today at
                // 08:00:45.
                reminder.nextTime = Calendar.getInstance();

                //Hours
                reminder.nextTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                //Minutes
                reminder.nextTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                // Position 0 is the none entry, so position 3 maps to projects.get(2), and
                // choosing none stores project id 0.
                if(spinnerProjectLink.getSelectedItemPosition() != 0)
                    reminder.projectId = projects.get(spinnerProjectLink.getSelectedItemPosition()-1).getId();
                else
                    reminder.projectId = 0;

                ReminderNotifications.saveReminder(reminder, getApplicationContext());
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Save save notification").build());
                finish();
            }
        });
    }

    private void setProjectsSpinner() {
        projects = ProjectHandler.getProjects(this);
        ArrayList<String> spinnerString = new ArrayList<>();
        spinnerString.add(getResources().getString(R.string.none));
        for(Project p : projects)
            spinnerString.add(p.getName());

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.simple_spinner_dropdown_item, spinnerString);

        spinnerProjectLink.setAdapter(dataAdapter);
        // When no listed project has the stored id, the spinner stays on position 0, the none
        // entry; if several match, the last one wins.
        if(reminder.projectId != 0) { // Has a project id
            for(int i = 0; i < projects.size(); i++) {
                if(reminder.projectId == projects.get(i).getId()) {
                    spinnerProjectLink.setSelection(i+1);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Setting screen name: " + TAG);
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void setFreqSelection() {
        int timeSelection = 0;
        // Maps a Calendar field constant to a spinner position, from 0 for minutes up to 5 for
        // years; an unmatched unit leaves position 0.
        switch (reminder.intervalUnit){
            case Calendar.YEAR: timeSelection = 5; break;
            case Calendar.MONTH: timeSelection = 4; break;
            case Calendar.WEEK_OF_YEAR: timeSelection = 3; break;
            case Calendar.DAY_OF_MONTH: timeSelection = 2; break;
            case Calendar.HOUR_OF_DAY: timeSelection = 1; break;
            case Calendar.MINUTE: timeSelection = 0; break;

        }
        spinnerFrequency.setSelection(timeSelection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Both menu resources are inflated into the same menu, so the edit items and the
        // notification items appear together.
        inflater.inflate(R.menu.menu_edit_notification_activity, menu);
        inflater.inflate(R.menu.menu_notifications, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String action = "options item selected ";
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(EditNotificationActivity.this, SettingsActivity.class);
                // Opens the settings screen directly on the notification preferences page, with
                // the header list hidden.
                settingsIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.NotificationPreferenceFragment.class.getName());
                settingsIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(settingsIntent);
                action += "settings";
                break;
            case R.id.action_delete:
                // The dialog is shown with the class name as its tag; the deletion itself happens
                // only in deleteCurrent, not here.
                DeleteDialogFragment ddf = new DeleteDialogFragment();
                ddf.show(getSupportFragmentManager(), TAG);
                break;
            default:
                break;
        }
        // An event is sent for every item, including Up and delete; only settings adds a suffix to
        // the action text.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).build());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void deleteCurrent() {
        // Removes the reminder being edited and closes the editor.
        ReminderNotifications.deleteReminder(reminder, this);
        finish();
    }

    @Override
    public void delete(int nr) {

    }
}
