/*
 * Holds one captured picture of a project: its raw and edited image files, its creation timestamp,
 * an optional taken timestamp, a rotation and two points. A new instance is built from a Project
 * and the current time, which StorageProvider turns into both file paths. A stored instance is
 * rebuilt from the JSON that toJSON writes. getRaw and getEdited derive the path again from
 * parentId and timestamp whenever the stored file is absent, and loadRaw reads the raw file
 * through that check before rotating it.
 */
package dk.evvabex.facelapse.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.utils.BitmapUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageData implements Serializable {
    public static final String PARENT_ID = "PARENT_ID";
    public static final String RAW_FILE = "RAW_FILE";
    public static final String EDITED_FILE = "EDITED_FILE";
    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String POINTS = "POINTS";
    private static final String IS_EDITED = "IS_EDITED";
    private static final String EDITED_TIMESTAMP = "EDITED_TIMESTAMP";
    private static final String TAKEN_TIMESTAMP = "TAKEN_TIMESTAMP";
    private static final String ROTATION = "ROTATION";


    private File raw,edited;
    /**
     * Creation time in ms. It keys both file paths, and it stands in for the taken time when
     * takenTimestamp is 0.
     */
    private Long timestamp;

    private long parentId;
    private PointF pointR = new PointF();
    private PointF pointL = new PointF();

    /**
     * Starts true, so a fresh instance counts as edited until setIsEdited(false) is called.
     * Project.loadFiles deletes the folder of entries stored with false.
     */
    private boolean isEdited = true;

    private Long editedTimestamp = 0L;
    private int rotation = 0;
    private Long takenTimestamp = 0L;

    public ImageData(Context c, Project p){
        // The time is read once so that both paths below use the same value.
        timestamp =   Calendar.getInstance().getTimeInMillis();
        raw = StorageProvider.getRawPicture(c, p.id, timestamp);
        edited = StorageProvider.getEditedPicture(c, p.id, timestamp);

        this.parentId = p.getId();
    }

    public ImageData(JSONObject o){
        loadFromJSON(o);
    }

    public String toString(){
        return toJSON().toString();
    }

    public JSONObject toJSON(){
        JSONObject o = new JSONObject();

        try {
            o.put(PARENT_ID,parentId);
            o.put(RAW_FILE,raw.toString());
            o.put(EDITED_FILE,edited.toString());
            // Timestamps are written as strings. loadFromJSON reads them back with getLong, which
            // in org.json also parses numeric strings.
            o.put(TIMESTAMP,timestamp.toString());

            o.put(ROTATION,rotation);

            JSONObject points = new JSONObject();
            points.put("rx",pointR.x);
            points.put("ry",pointR.y);
            points.put("lx",pointL.x);
            points.put("ly",pointL.y);
            o.put(POINTS,points);

            o.put(IS_EDITED,isEdited);

            o.put(EDITED_TIMESTAMP, editedTimestamp.toString());
            o.put(TAKEN_TIMESTAMP, takenTimestamp.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    public void loadFromJSON(JSONObject o){
        // Keys are read in order, and one JSONException ends the read. A missing required key
        // therefore leaves the later fields at their previous values. EDITED_TIMESTAMP,
        // TAKEN_TIMESTAMP and ROTATION are optional and keep their defaults when absent.
        try {
            parentId = o.getLong(PARENT_ID);
            raw = new File(o.getString(RAW_FILE));
            edited = new File(o.getString(EDITED_FILE));
            timestamp = o.getLong(TIMESTAMP);
            JSONObject points = o.getJSONObject(POINTS);
            isEdited = o.getBoolean(IS_EDITED);
            if(o.has(EDITED_TIMESTAMP))
                editedTimestamp = o.getLong(EDITED_TIMESTAMP);
            if(o.has(TAKEN_TIMESTAMP))
                takenTimestamp = o.getLong(TAKEN_TIMESTAMP);

            setPointL(new PointF((float)points.getDouble("lx"),(float)points.getDouble("ly")));
            setPointR(new PointF((float)points.getDouble("rx"),(float)points.getDouble("ry")));

            if (o.has(ROTATION)){
                rotation = o.getInt(ROTATION);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PointF getPointL() {
        adjustPointForRotation(pointL, rotation);
        return pointL;
    }

    private void adjustPointForRotation(PointF pointL, int rotation) {

    }

    public void setPointL(PointF pointL) {
        this.pointL = pointL;
    }

    public PointF getPointR() {
        return pointR;
    }

    public void setPointR(PointF pointR) {
        this.pointR = pointR;
    }

    public File getRaw(Context c) {
        // A stored path that no longer exists is replaced by the one StorageProvider derives from
        // parentId and timestamp. The new path is kept without checking that it exists.
        if( !raw.exists() ){
            raw = StorageProvider.getRawPicture(c,parentId, timestamp);
        }

        return raw;
    }

    public void setRaw(File raw) {
        this.raw = raw;
    }

    public File getEdited(Context c) {
        if( !edited.exists() ){
            edited = StorageProvider.getEditedPicture(c,parentId, timestamp);
        }
        return edited;
    }

    public void setEdited(File edited) {
        this.edited = edited;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public long getParentId() {
        return parentId;
    }

    public long getEditedTimestamp() {
        return editedTimestamp;
    }

    public void setEditedTimestamp(long editedTimestamp) {
        // Any call marks the image as edited. The argument is stored unless it is 0, in which case
        // the current time is used: setEditedTimestamp(0) called at 1,000,000 ms stores 1,000,000.
        isEdited=true;
        this.editedTimestamp = Calendar.getInstance().getTimeInMillis();

        if (editedTimestamp != 0L){
            this.editedTimestamp = editedTimestamp;
        }
    }

    public void setIsEdited(boolean isEdited) {
        this.isEdited = isEdited;
    }

    public boolean getIsEdited() {
        return isEdited;
    }

    public File getImageDataFile( Context c ){
        return StorageProvider.pictureData(c,this);
    }

    public long getTakenTimestamp() {
        // For example, takenTimestamp 0 and timestamp 5000 give 5000. Project sorts its pictures
        // by this value.
        return takenTimestamp != 0 ? takenTimestamp : timestamp;
    }

    public void setTakenTimestamp(long timeTaken) {
        takenTimestamp = timeTaken;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public Bitmap loadRaw(Context c, int w, int h){
        // The bitmap is first fitted to w by h pixels from the raw file, whose path may have been
        // derived again, and is then rotated by rotation.
        return BitmapUtil.rotateBitmap(
                BitmapUtil.loadFittedBitmapFromFilePx(c, getRaw(c), w, h),
                getRotation());
    }
}
