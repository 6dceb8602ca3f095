/*
 * Describes a repeating reminder for a project: a next due time, an interval of intervalValue
 * units of a Calendar field, and an active flag, saved to and loaded from JSON. getNext moves
 * nextTime forward by whole intervals until it is no longer in the past, and it keeps the result.
 * Later toJson calls therefore store the advanced time under KEY_FIRST_DATE. getFreqInString turns
 * the interval into text such as "every other week".
 */
package dk.evvabex.facelapse.objects;

import android.content.Context;

import dk.evvabex.facelapse.utils.MathUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Reminder {
    private static final String KEY_ACTIVE = "KEY_ACTIVE";
    private static final String KEY_FIRST_DATE = "KEY_FIRST_DATE";
    private static final String KEY_INTERVAL_VALUE = "KEY_INTERVAL_VALUE";
    private static final String KEY_INTERVAL_UNIT = "KEY_INTERVAL_UNIT";
    private static final String KEY_PROJECT_ID = "KEY_PROJECT_ID";
    private static final String KEY_ID = "KEY_ID";
    private static final String TAG = "Reminder";
    public long projectId = 0;
    public long id = Calendar.getInstance().getTimeInMillis();
    public Calendar nextTime = Calendar.getInstance();
    /**
     * Calendar.DAY_OF_MONTH has the same value as Calendar.DATE, so the default daily interval
     * matches the DATE case in getNext and getFreqInString.
     */
    public int intervalValue = 1, intervalUnit = Calendar.DAY_OF_MONTH;
    public Boolean active = true;
    public Reminder(Context c){
    }

    public Reminder(JSONObject o, Context c){
        try {
            // Without KEY_ACTIVE, every field keeps its default, including a new id taken from the
            // current time. A missing later key stops the read with the earlier fields already
            // set.
            if (o.has(KEY_ACTIVE)) {

                active = o.getBoolean(KEY_ACTIVE);
                projectId = o.getLong(KEY_PROJECT_ID);
                id = o.getLong(KEY_ID);
                nextTime = Calendar.getInstance();
                nextTime.setTimeInMillis(o.getLong(KEY_FIRST_DATE));
                intervalValue = o.getInt(KEY_INTERVAL_VALUE);
                intervalUnit = o.getInt(KEY_INTERVAL_UNIT);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
    public JSONObject toJson(){
        JSONObject o = new JSONObject();

        try {
            o.put(KEY_ACTIVE,active);
            o.put(KEY_FIRST_DATE,nextTime.getTimeInMillis());
            o.put(KEY_INTERVAL_VALUE,intervalValue);
            o.put(KEY_INTERVAL_UNIT,intervalUnit);
            o.put(KEY_PROJECT_ID,projectId);
            o.put(KEY_ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    public Calendar getNext(){
        // next is the same object as nextTime, so it is changed in place. Each pass adds one
        // interval, so the loop ends only for a positive intervalValue and one of the six units.
        // For example, a daily reminder at 09:00, last due three days ago, checked at 10:00: three
        // passes reach 09:00 today, which is still earlier than now, and a fourth gives 09:00
        // tomorrow.
        Calendar next = nextTime;
        while( next.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() ){
            switch (intervalUnit){
                case Calendar.MINUTE:
                    next.add(Calendar.MINUTE,intervalValue);
                    break;
                case Calendar.HOUR_OF_DAY:
                    next.add(Calendar.HOUR_OF_DAY,intervalValue);
                    break;
                case Calendar.DATE:
                    next.add(Calendar.DATE,intervalValue);
                    break;
                case Calendar.WEEK_OF_YEAR:
                    next.add(Calendar.WEEK_OF_YEAR,intervalValue);
                    break;
                case Calendar.MONTH:
                    next.add(Calendar.MONTH,intervalValue);
                    break;
                case Calendar.YEAR:
                    next.add(Calendar.YEAR,intervalValue);
                    break;
            }
        }

        nextTime = next;
        return next;
    }

    public long getNextInMillis() {
        return getNext().getTimeInMillis();
    }

    public String getFreqInString(){
        String freq = "";

        switch (intervalUnit){
            case Calendar.MINUTE:
                freq = "minute";
                break;
            case Calendar.HOUR_OF_DAY:
                freq = "hour";
                break;
            case Calendar.DATE:
                freq = "day";
                break;
            case Calendar.WEEK_OF_YEAR:
                freq = "week";
                break;
            case Calendar.MONTH:
                freq = "month";
                break;
            case Calendar.YEAR:
                freq = "year";
                break;
        }

        String iv = MathUtil.ordinal(intervalValue);
        // The values 1 and 2 get fixed words. Other values use MathUtil.ordinal, giving "every "
        // followed by that text.
        switch (intervalValue){
            case 1:
                iv = "every";
                break;
            case 2:
                iv = "every other";
                break;
            default:
                iv = "every " + iv;
        }

        // A unit outside the six cases leaves freq empty, so the result ends with a space.
        freq = iv + " " + freq;

        return freq;
    }

}
