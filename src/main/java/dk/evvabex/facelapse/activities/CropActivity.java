/*
 * Lets the user place two points on a picture, adjust them in two magnified views and rotate in
 * 90-degree steps, then hands the result to the EditImage service. loadImageData builds ImageData
 * from the JSON file named in the intent and derives the input and output files; setupSurfaces
 * builds the views from that, so it must run after. Points are fractions of the image size from 0
 * to 1, and each change goes through setLeftPoint or setRightPoint, which update the zoom views,
 * crop view and ImageData together. Confirming saves the JSON, starts the service, stores the
 * rotation and closes this screen.
 */
package dk.evvabex.facelapse.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dk.evvabex.facelapse.AnalyticsApplication;
import dk.evvabex.facelapse.Handler.AdManager;
import dk.evvabex.facelapse.Handler.IABManager;
import dk.evvabex.facelapse.Interfaces.CropInterface;
import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.PrefProvider;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.services.EditImage;
import dk.evvabex.facelapse.surfaceViews.CropView;
import dk.evvabex.facelapse.surfaceViews.ZoomView;
import dk.evvabex.facelapse.utils.BitmapUtil;
import dk.evvabex.facelapse.utils.JSONUtil;
import dk.evvabex.facelapse.utils.MathUtil;

import java.io.File;

import org.json.JSONObject;

public class CropActivity extends AppCompatActivity implements CropInterface {
    /**
     * Preference key for the last confirmed rotation; it is applied to the next picture opened
     * that has never been edited.
     */
    private static final String CROP_ROTATION = "CROP_ROTATION";
    /**
     * Current right and left points as image fractions; only the setters replace them, and only
     * after the bounds check passes.
     */
    PointF rp = new PointF();
    PointF lp = new PointF();
    private CropView cropView;
    private LinearLayout cropViewContainer, rightZoomContainer, leftZoomContainer;
    private ZoomView rightZoom, leftZoom;
    private Point imageDim;
    private DisplayMetrics displayMetrics;
    private Tracker mTracker;
    /**
     * Divisor for drags in the zoom views; with 4, a drag across the full short screen side moves
     * a point by a quarter of the image.
     */
    private float zoomSensitivity = 4;
    private ImageData imageData;
    /**
     * Set when the loaded picture has edited timestamp 0; makes setStartingPoints apply the stored
     * rotation once and start from default points.
     */
    private boolean firstRotate = false;
    /**
     * Resumes the three views, then places the points; rotate relies on this to reapply points
     * after pausing.
     */
    private void resume() {
        cropView.resume();
        leftZoom.resume();
        rightZoom.resume();
        setStartingPoints();
    }

    /**
     * First edit applies the stored rotation and starts at (0.33, 0.5) and (0.66, 0.5) with a face
     * scan. Otherwise the saved points are reused, unless both are exactly (0, 0), which counts as
     * unset and gets the same defaults and scan.
     */
    private void setStartingPoints() {
        if (firstRotate){
            // rotate calls resume and so re-enters this method; clearing the flag first makes that
            // nested call take the saved-points branch instead of rotating again.
            firstRotate = false;
            rotate(PrefProvider.getInt(this, CROP_ROTATION, 0));
            setPoints(new PointF(0.33f, 0.5f), new PointF(0.66f, 0.5f));
            cropView.scanForFace();
        }else {
            if (imageData != null && !(imageData.getPointR().equals(0f, 0f) && imageData.getPointL().equals(0f, 0f))) {
                setPoints(imageData.getPointL(), imageData.getPointR());
            } else {
                setPoints(new PointF(0.33f, 0.5f), new PointF(0.66f, 0.5f));
                cropView.scanForFace();
            }
        }
    }

    private void pause() {
        cropView.pause();
        leftZoom.pause();
        rightZoom.pause();
    }

    /**
     * Shorter screen side in pixels; calcNewPoint divides drags by it so movement scales with the
     * screen.
     */
    private int screenShort;
    float zoomSide;
    public static final String FILE_IN = "file_in";
    public static final String FILE_OUT = "file_out";
    public static final String IMAGE_DATA_FILE = "IMAGE_DATA_FILE";
    private static final String TAG = "CropActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_crop);
        loadImageData();
        setupSurfaces();
        displayMetrics = getResources().getDisplayMetrics();
        screenShort = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    File fIn, fOut;

    /**
     * FILE_OUT from the extras is overwritten by the edited path whenever image data loads, and
     * the input path comes only from ImageData, so without an existing data file the screen shows
     * a toast and finishes. Data with edited timestamp 0 is marked unedited and flagged for first
     * rotation before being written back to its storage file.
     */
    private void loadImageData() {
        String inString = null, outString = null, s;
        outString = getIntent().getExtras().getString(FILE_OUT);
        s = getIntent().getExtras().getString(IMAGE_DATA_FILE);

        if (s != null) {
            File f = new File(s);
            if (f.exists()) {
                JSONObject j = JSONUtil.loadFromFile(f);
                Log.i(TAG, "loadImageData: " + j);
                imageData = new ImageData(j);
                inString = imageData.getRaw(this).toString();
                outString = imageData.getEdited(this).toString();
                if (imageData.getEditedTimestamp() == 0) {
                    imageData.setIsEdited(false);
                    firstRotate = true;
                }

                JSONUtil.saveToFile(StorageProvider.pictureData(getApplicationContext(), imageData), imageData.toJSON());
            }
        }
        Log.i(TAG, "loadImageData: " + fIn + " " + s);

        if (inString != null && outString != null) {

            fIn = new File(inString);
            fOut = new File(outString);
            Log.i(TAG, "loadImageData: " + fIn + " " + inString);
            // Pixel size of the input image; the setters multiply fractional points by it for the
            // zoom views, and setZoom uses its longer side.
            imageDim = BitmapUtil.getImageFileDim(fIn);
        } else {
            Log.i(TAG, "loadImageData: " + fIn + " " + inString + "No input or output");
            Toast.makeText(this, "No input or output", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setupSurfaces() {
        cropViewContainer = (LinearLayout) findViewById(R.id.primary_cropview_container);
        rightZoomContainer = (LinearLayout) findViewById(R.id.right_zoomview_container);
        leftZoomContainer = (LinearLayout) findViewById(R.id.left_zoomview_container);

        cropViewContainer.removeAllViews();
        leftZoomContainer.removeAllViews();
        rightZoomContainer.removeAllViews();

        rightZoom = new ZoomView(this, imageData, R.drawable.zoomviewoverlay_right);
        rightZoomContainer.addView(rightZoom);
        leftZoom = new ZoomView(this, imageData, R.drawable.zoomviewoverlay_left);
        leftZoomContainer.addView(leftZoom);

        // Drags in a zoom view move its point opposite to the finger, since calcNewPoint negates
        // the movement and the divisor here is positive.
        leftZoom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setLeftPoint(calcNewPoint(lp, event, zoomSensitivity));
                return true;
            }
        });

        rightZoom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setRightPoint(calcNewPoint(rp, event, zoomSensitivity));
                return true;
            }
        });


        Project p = StorageProvider.currentProject(this);

        cropView = new CropView(this, this, fIn, p, imageData);
        cropViewContainer.addView(cropView);

        // On ACTION_DOWN the point strictly nearest the touch within 48 dp is selected; on an
        // exact tie the right point is kept. A move then drags that point, or both points together
        // when neither was close enough.
        cropView.setOnTouchListener(new View.OnTouchListener() {
            float selectRad = BitmapUtil.dpToPx(48, getApplicationContext());
            // 0 means none, 1 the right point, 2 the left point; kept across the events of one
            // gesture.
            private int selectedPoint;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        float sel = selectRad;
                        selectedPoint = 0;

                        float rDis = MathUtil.calcPointDis(cropView.getRp(), new PointF(event.getX(), event.getY()));
                        float lDis = MathUtil.calcPointDis(cropView.getLp(), new PointF(event.getX(), event.getY()));

                        if (sel > rDis) {
                            sel = rDis;
                            selectedPoint = 1;
                        }

                        if (sel > lDis) {
                            selectedPoint = 2;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:

                        if (selectedPoint == 1) {
                            // The negative divisor cancels the negation in calcNewPoint, so the
                            // point follows the finger at twice the scale: 100 px on a 1080 px
                            // short side moves it 100 / 1080 / 0.5 ≈ 0.185 of the image before
                            // rotation.
                            setRightPoint(calcNewPoint(rp, event, -0.5f));
                        } else if (selectedPoint == 2) {
                            setLeftPoint(calcNewPoint(lp, event, -0.5f));
                        } else {
                            setLeftPoint(calcNewPoint(lp, event, -0.5f));
                            setRightPoint(calcNewPoint(rp, event, -0.5f));
                        }

                        break;
                }
                return true;
            }
        });
    }

    /**
     * Returns initialPoint moved, as a new point, so a move that the setters refuse leaves the
     * point where it is. The movement is measured only within this event's batched samples, so an
     * event without history leaves the point where it is.
     */
    private PointF calcNewPoint(PointF initialPoint, MotionEvent event, float zoomSensitivity) {
        initialPoint = new PointF(initialPoint.x, initialPoint.y);
        PointF dif = new PointF();
        if (event.getHistorySize() > 0) {
            dif.set(event.getX() - event.getHistoricalX(0), event.getY() - event.getHistoricalY(0));
        }
        dif.negate();

        // Rotated by minus the image rotation to turn the screen drag into the image's own axes.
        dif.set(MathUtil.rotateVectorRadians(dif, -Math.toRadians(imageData.getRotation())));

        // Example: zoomSensitivity 4, screenShort 1080 and a 40 px drag give 40 / 1080 / 4 ≈ 0.009
        // of the image.
        initialPoint.offset(dif.x / screenShort / zoomSensitivity, dif.y / screenShort / zoomSensitivity);
        return initialPoint;
    }

    /**
     * Right is set before left; each setter recomputes the zoom, so the first setZoom still uses
     * the old left point.
     */
    private void setPoints(PointF l, PointF r) {
        setRightPoint(r);
        setLeftPoint(l);
    }

    /**
     * Points outside the unit square are dropped entirely, so a drag past an edge stops the point
     * instead of clamping it. Accepted points go in pixels to the left zoom view, then to the crop
     * view and ImageData, and the zoom size is recomputed.
     */
    private void setLeftPoint(PointF l) {
        if (1 >= l.x && l.x >= 0 && 1 >= l.y && l.y >= 0) {
            lp = l;
            leftZoom.setPoint(l.x * imageDim.x, l.y * imageDim.y);
            cropView.setLpr(l);
            imageData.setPointL(l);
            setZoom();
        }
    }

    /**
     * Same bounds rule and update order as setLeftPoint, for the right point.
     */
    private void setRightPoint(PointF r) {
        if (1 >= r.x && r.x >= 0 && 1 >= r.y && r.y >= 0) {
            rp = r;
            rightZoom.setPoint(r.x * imageDim.x, r.y * imageDim.y);
            cropView.setRpr(r);
            imageData.setPointR(r);
            setZoom();
        }
    }

    /**
     * Side is the point distance in fractions, scaled by the longer image side and taken at 70%:
     * points 0.33 apart on a 4000 px image give 0.33 * 4000 * 0.7 = 924 px.
     */
    private void setZoom() {
        float dis, side, imageLong;
        dis = MathUtil.calcPointDis(lp, rp);
        imageLong = Math.max(imageDim.x, imageDim.y);
        side = (dis * imageLong) * (0.7f);
        leftZoom.setSide((int) side);
        rightZoom.setSide((int) side);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resume();
        Log.i(TAG, "Setting screen name: CropActivity");
        mTracker.setScreenName("CropActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public void clickFindFace(View view) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Find face")
                .build());
        cropView.scanForFace();
    }

    public void clickRotate(View view) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Rotate")
                .build());
        switch (view.getId()) {
            case R.id.imageButtonRotateLeft:
                Log.i(TAG, "clickRotate: Left");
                rotate(-90);
                break;
            case R.id.imageButtonRotateRight:
                Log.i(TAG, "clickRotate: Right");
                rotate(90);
                break;
        }
    }

    /**
     * Adds d degrees to the stored rotation without normalizing it and rotates both points by -d
     * within a 1 by 1 square. Views are paused around the change, and resume re-enters
     * setStartingPoints, which keeps the rotated points unless both are (0, 0).
     */
    private void rotate(int d) {

        pause();
        imageData.setRotation(imageData.getRotation() + d);
        setPoints(
                MathUtil.calcRotatedPoint(imageData.getPointL(), -d, 1, 1),
                MathUtil.calcRotatedPoint(imageData.getPointR(), -d, 1, 1)
        );
        resume();
    }

    public void clickFlip(View view) {
    }

    /**
     * Points reported through CropInterface pass through the same bounds checks as drags.
     */
    @Override
    public void setPointsCall(PointF l, PointF r) {
        setPoints(l, r);
    }

    @Override
    public void setPointsRotatedCall(PointF l, PointF r) {
    }

    /**
     * On API 23 and later without write-storage permission, the method only requests it and
     * returns, so nothing is saved on that tap.
     */
    public void clickPositive(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                return;
            }
        }
        {
            // Users without premium are shown an ad from AdManager and a toast before the save
            // continues.
            if (!new IABManager(this).isPremium()) {
                new AdManager(this).getAd().show();
                Toast.makeText(this, "Upgrade to remove ads", Toast.LENGTH_SHORT).show();
            }
            // The JSON is written before starting EditImage because the service is given only that
            // file's path.
            imageData.setEditedTimestamp(0);
            JSONUtil.saveToFile(StorageProvider.pictureData(getApplicationContext(), imageData), imageData.toJSON());

            Intent i = new Intent(this, EditImage.class);
            i.putExtra(IMAGE_DATA_FILE, StorageProvider.pictureData(this, imageData).toString());
            startService(i);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("Add picture")
                    .build());
            // Java's % keeps the sign, so a net left turn of -90 is stored as -90, and 450 becomes
            // 90.
            PrefProvider.setInt(this, CROP_ROTATION, imageData.getRotation() % 360);
            // Also closes the camera screen unless the keep_camera_open_after_crop preference is
            // on.
            if (!PrefProvider.getBoolean(this, "keep_camera_open_after_crop") && CameraActivity.instance != null) {
                CameraActivity.instance.finish();
            }
            finish();
        }
    }

    /**
     * Leaves without writing the JSON, so point and rotation changes made here stay only in the
     * in-memory ImageData.
     */
    public void clickNegative(View view) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Cancel picture")
                .build());
        finish();
    }
}
