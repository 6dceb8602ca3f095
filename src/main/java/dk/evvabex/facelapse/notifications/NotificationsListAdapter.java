/*
 * Feeds a list view with the stored reminders, one row per reminder showing its next time and
 * date, its frequency and its project name. The list is loaded through ReminderNotifications when
 * the adapter is built and reloaded on each notifyDataSetChanged, so callers refresh it after a
 * save. Each row's switch writes the reminder's active flag straight back to storage, and that
 * save also reschedules the alarms.
 */
package dk.evvabex.facelapse.notifications;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import dk.evvabex.facelapse.Handler.ProjectHandler;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.objects.Reminder;

import java.util.ArrayList;

public class NotificationsListAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Positions index into this loaded snapshot, so it is replaced as a whole rather than edited
     * in place.
     */
    ArrayList<Reminder> reminders;

    public NotificationsListAdapter(Context context) {
        mContext = context;
        reminders = ReminderNotifications.getReminders(context);
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloading before the base call makes the redraw use the current stored reminders, not
        // the copy read earlier.
        reminders = ReminderNotifications.getReminders(mContext);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return reminders.size();
    }

    @Override
    public Reminder getItem(int position) {
        return reminders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are identified by position only.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Inflate a new layout view if it doesn't exist, if so recycle it
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_view_notification, null);
        }

        final Reminder reminder = getItem(position);
        TextView tvTime = (TextView) convertView.findViewById(R.id.textViewTime);
        String timeText = DateFormat.getTimeFormat(mContext).format(reminder.getNext().getTimeInMillis());
        tvTime.setText(timeText);
        TextView tvFreq = (TextView) convertView.findViewById(R.id.textViewFrequency);
        tvFreq.setText(reminder.getFreqInString());
        TextView tvName = (TextView) convertView.findViewById(R.id.textViewProjectName);
        // A reminder whose project no longer exists gets a blank name instead of failing.
        Project project = ProjectHandler.getProject(mContext, reminder.projectId);
        if (project != null) {
            String projectName = project.getName();
            tvName.setText(projectName);
        } else {
            tvName.setText("");
        }

        TextView nextDateTv = (TextView) convertView.findViewById(R.id.textViewNextDate);
        String nextDateString = DateFormat.getDateFormat(mContext).format(reminder.getNext().getTimeInMillis());
        nextDateTv.setText(nextDateString);

        Switch onSwitch = (Switch) convertView.findViewById(R.id.notificationSwitch);
        // The listener is replaced before setChecked, so a recycled switch never writes to the
        // previous row's reminder. If setChecked changes the state, this row's reminder is saved
        // with its own unchanged flag.
        onSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reminder.active = isChecked;
                ReminderNotifications.saveReminder(reminder, mContext);
            }
        });
        onSwitch.setChecked(reminder.active);
        return convertView;
    }
}
