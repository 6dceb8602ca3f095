/*
 * Groups a project's pictures with its name, output size and two reference points, and converts
 * all of it to and from one JSON object. loadFiles rebuilds the picture list from the per-picture
 * data files that StorageProvider lists. It keeps only edited entries whose raw and edited files
 * both exist, deletes the folder of unedited ones, and then sorts by taken time, oldest first.
 * getImageDatas(Context) reruns that reload on each call, while getImageDatas() returns the
 * current list as it is.
 */
package dk.evvabex.facelapse.objects;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.utils.FileUtil;
import dk.evvabex.facelapse.utils.JSONUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project implements Serializable {
    public static final String PICTURE_ARRAY = "PICTURE_ARRAY";
    public static final String FINAL_SIZE = "FINAL_SIZE";
    public static final String REF_POINTS = "REF_POINTS";
    private static final String TAG = "PROJECT";
    public static final String ID = "ID";
    private static final String NAME = "NAME";
    private static final int TIME_OLDEST_FIRST = 1;
    /**
     * The creation time in ms doubles as the project id, which StorageProvider uses to find the
     * project folder.
     */
    long id = (Calendar.getInstance()).getTimeInMillis();
    ArrayList<ImageData> imageDatas = new ArrayList<>();
    String name = "FaceLapse";
    Point finalSize = new Point(1080,1080);
    /**
     * The defaults sit symmetric about the horizontal centre, at 0.38 and 0.62, both at height
     * 0.5. They are written and read under REF_POINTS.
     */
    PointF refPointR = new PointF(.62f,.50f), refPointL = new PointF(.38f,.50f);

    /**
     * Keeps every default; the context is not used.
     */
    public Project(Context c){
    }

    public Project(JSONObject o){
        loadFromJson(o);
    }

    private void loadFromJson(JSONObject o) {
        try {
            id = o.getLong(ID);
            name = o.getString(NAME);

            // The list is swapped in only after every entry parses, so a failure here keeps the
            // previous list. A failure in FINAL_SIZE or REF_POINTS leaves the pictures loaded but
            // the later values at their defaults.
            JSONArray jsonImageDatas = o.getJSONArray(PICTURE_ARRAY);
            ArrayList<ImageData> imageDataArrayList = new ArrayList<>();
            for (int i=0; i<jsonImageDatas.length(); i++){
                ImageData imageData = new ImageData((JSONObject) jsonImageDatas.get(i));
                imageDataArrayList.add(imageData);
            }
            imageDatas = imageDataArrayList;

            // finalSize and the reference points are changed in place, so any code already holding
            // those objects sees the loaded values.
            finalSize.x = o.getJSONObject(FINAL_SIZE).getInt("x");
            finalSize.y = o.getJSONObject(FINAL_SIZE).getInt("y");

            refPointR.x = (float) o.getJSONObject(REF_POINTS).getDouble("rx");
            refPointR.y = (float) o.getJSONObject(REF_POINTS).getDouble("ry");
            refPointL.x = (float) o.getJSONObject(REF_POINTS).getDouble("lx");
            refPointL.y = (float) o.getJSONObject(REF_POINTS).getDouble("ly");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setFinalSize(Point finalSize) {
        this.finalSize = finalSize;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    public JSONObject toJSON(){
        JSONObject o = new JSONObject();

        // Each key has its own try block, so one failing put does not stop the rest from being
        // written.
        try {
            o.put(NAME,name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONObject v = new JSONObject();
            v.put("y",finalSize.y);
            v.put("x",finalSize.x);
            o.put(FINAL_SIZE,v);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Each picture goes in as its own JSON, which loadFromJson reads back.
            JSONArray pics = new JSONArray();
            for (ImageData imageData : imageDatas) pics.put(imageData.toJSON());
            o.put(PICTURE_ARRAY,pics);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            o.put(ID,id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject refpoints = new JSONObject();
        try {
            refpoints.put("rx",refPointR.x);
            refpoints.put("ry",refPointR.y);
            refpoints.put("lx",refPointL.x);
            refpoints.put("ly",refPointL.y);
            o.put(REF_POINTS,refpoints);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return o;
    }

    public PointF getRefPointL() {
        return refPointL;
    }

    public PointF getRefPointR() {
        return refPointR;
    }

    public Point getFinalSize() {
        return finalSize;
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Project loadFiles(Context c){
        // Clearing first means the result reflects only the files on disk, not entries added in
        // memory.
        imageDatas.clear();
        ArrayList<File> imageDataFiles = StorageProvider.getImageDataFiles(c, this);
        for (File f : imageDataFiles){
            ImageData imageData = new ImageData(JSONUtil.loadFromFile(f));
            // getRaw and getEdited may swap in derived paths before the existence checks. An
            // edited entry with a missing file is skipped, but its folder is kept.
            if( imageData.getIsEdited() && imageData.getRaw(c).exists() && imageData.getEdited(c).exists() ){
                imageDatas.add(imageData);
            } else if( !imageData.getIsEdited() ){
                // The whole folder holding the data file is removed, not just the file.
                FileUtil.deleteFolderAndContent(f.getParentFile());
            }
        }
        sortImages(TIME_OLDEST_FIRST);
        return this;
    }

    /**
     * Only TIME_OLDEST_FIRST is handled; any other mode leaves the order unchanged.
     */
    public void sortImages(int mode){
        switch (mode){
            case TIME_OLDEST_FIRST:
                Collections.sort(imageDatas,new ImageTimeStampComparator());
                break;
        }
    }

    public void setRefPointR(PointF refPointR) {
        this.refPointR = refPointR;
    }

    public void setRefPointL(PointF refPointL) {
        this.refPointL = refPointL;
    }

    public File getFolder(Context c){
        return StorageProvider.projectFolder(c,id);
    }

    public ArrayList<ImageData> getImageDatas(){
        return imageDatas;
    }

    public ArrayList<ImageData> getImageDatas(Context c){
        loadFiles(c);
        return imageDatas;
    }

    public class ImageTimeStampComparator implements Comparator<ImageData> {
        @Override
        public int compare(ImageData lhs, ImageData rhs) {
            long i1 = lhs.getTakenTimestamp();
            long i2 = rhs.getTakenTimestamp();

            // Explicit comparisons, rather than subtracting and casting, keep the sign correct
            // when the difference of two longs would not fit an int.
            return  i1 > i2 ? 1 : ( i1 < i2 ? -1 : 0 )  ;
        }
    }

}
