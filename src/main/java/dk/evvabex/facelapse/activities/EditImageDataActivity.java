/*
 * Lets the user correct the time a picture was taken. onCreate reads a JSON file named by the
 * intent extra into an ImageData, copies its taken timestamp into the mDate calendar and shows the
 * raw picture. The date dialog, the time dialog and reset change only mDate, then call updateDate
 * to refresh the two labels. Nothing is written until done copies mDate back into the ImageData
 * and saves its JSON; cancel closes the screen without saving.
 */
package dk.evvabex.facelapse.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.evvabex.facelapse.AnalyticsApplication;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.providers.PrefProvider;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.utils.DateParserHelper;
import dk.evvabex.facelapse.utils.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class EditImageDataActivity extends AppCompatActivity {
    /**
     * Intent extra holding the file-system path of the picture's JSON data file; without it the
     * screen closes at once.
     */
    public static final String KEY_IMAGE_DATA_PATH = "KEY_IMAGE_DATA_PATH";
    private static final String TAG = EditImageDataActivity.class.toString();
    @Bind(R.id.textViewDate)
    TextView mTextViewDate;
    @Bind(R.id.textViewTime)
    TextView mTextViewTime;
    @Bind(R.id.fabDone)
    FloatingActionButton fabDone;
    @Bind(R.id.imageViewRawImage)
    ImageView imageViewRaw;
    private Tracker mTracker;
    private String path = null;
    private ImageData mImageData = null;
    /**
     * Working copy of the edited date and time; it starts as the current time and onCreate
     * replaces it with the stored taken timestamp.
     */
    Calendar mDate = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_edit_image_data);
        ButterKnife.bind(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow is shown only when a current project id other than 0 is stored.
        if (PrefProvider.getCurrentProjectId(this) != 0) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        path = getIntent().getStringExtra(KEY_IMAGE_DATA_PATH);
        Log.i(TAG, "onCreate: " + path);
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                JSONObject jsonObject = JSONUtil.loadFromFile(file);
                mImageData = jsonObject != null? new ImageData(jsonObject):null;
            }
        }
        // Covers a missing extra, a missing file and a null result from loading alike; the return
        // stops onCreate before mImageData is dereferenced below.
        if (mImageData == null) {
            Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mDate.setTimeInMillis(mImageData.getTakenTimestamp());
        updateDate();
        Glide.with(this).load(mImageData.getRaw(this)).into(imageViewRaw);
    }

    private void updateDate()
    {
        // Both labels use the default locale's date and time styles, so the text follows device
        // settings rather than a fixed pattern.
        String date = SimpleDateFormat.getDateInstance().format(new Date(mDate.getTimeInMillis()));
        mTextViewDate.setText(date);
        String time = SimpleDateFormat.getTimeInstance().format(new Date(mDate.getTimeInMillis()));
        mTextViewTime.setText(time);
    }

    @OnClick(R.id.textViewDate)
    void openDateDialog() {
        // The dialog opens on mDate's current day; Calendar.MONTH is zero-based, as
        // DatePickerDialog expects, so March is passed as 2.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new onDateSetListener(), mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();

    }


    @OnClick(R.id.textViewTime)
    void openTimeDialog() {
        // Whether the picker shows 12-hour or 24-hour time follows the device's setting.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new onTimeSetListener(), mDate.get(Calendar.HOUR_OF_DAY), mDate.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
        timePickerDialog.show();
    }

    @OnClick(R.id.fabDone)
    void done() {
        mImageData.setTakenTimestamp(mDate.getTimeInMillis());
        // The save location comes from StorageProvider for this ImageData, not from the path the
        // data was loaded from.
        JSONUtil.saveToFile(StorageProvider.pictureData(getApplicationContext(), mImageData), mImageData.toJSON());
        finish();
    }

    @OnClick(R.id.buttonReset)
    void reset() {
        // Falls back to the picture's stored timestamp first, so that value stands if the EXIF
        // data cannot be read.
        mDate.setTimeInMillis(mImageData.getTimestamp());
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(mImageData.getRaw(this).getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exifInterface != null) {
            String dateString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            Date date = DateParserHelper.parse(dateString);
            // A null date from the parser maps to 0, and 0 counts as no result, so mDate then
            // keeps the stored timestamp set above.
            long takenTimestamp = date != null? date.getTime():0;
            if (takenTimestamp != 0) {
                mDate.setTimeInMillis(takenTimestamp);
            }
        }
        updateDate();
    }

    @OnClick(R.id.buttonCancel)
    void cancel() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Setting screen name: " + TAG);
        // Records a screen view under the class name each time the screen comes to the foreground.
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; every selection goes straight to the default handling.
        switch (item.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    class onTimeSetListener implements TimePickerDialog.OnTimeSetListener {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only hour and minute change; the date and any seconds in mDate stay as they were, so
            // 2:15 PM on a chosen day set to 09:40 keeps that day.
            mDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mDate.set(Calendar.MINUTE, minute);
            updateDate();
        }
    }

    class onDateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Sets year, month and day together while keeping the time of day, so picking 5 June
            // while the calendar holds 14:30 gives 5 June 14:30.
            mDate.set(year, monthOfYear, dayOfMonth);
            updateDate();
        }
    }
}
