package dk.evvabex.facelapse.surfaceViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import dk.evvabex.facelapse.Interfaces.CropInterface;
import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.utils.BitmapUtil;
import dk.evvabex.facelapse.utils.MathUtil;

import java.io.File;

/**
 * Shows the picture turned by its rotation and fitted into the view, with the left and right
 * points marked. Points ending in r are fractions of the raw, unturned picture; lp and rp are the
 * same points in view pixels.
 */
public class CropView extends SurfaceView implements Runnable {
    private final Context c;
    private final CropInterface cropInterface;
    private final File file;
    private final ImageData imageData;
    private final SurfaceHolder mHolder;
    private Thread mThread;
    private volatile boolean isRunning;
    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint paintLeft = new Paint(), paintRight = new Paint();
    PointF lpr = new PointF();
    PointF rpr = new PointF();
    PointF lp = new PointF();
    PointF rp = new PointF();

    public CropView(Context context, CropInterface cropInterface, File file, Project project, ImageData imageData) {
        super(context);
        c = context;
        this.cropInterface = cropInterface;
        this.file = file;
        this.imageData = imageData;
        mHolder = getHolder();
        paintLeft.setColor(Color.RED);
        paintRight.setColor(Color.BLUE);
    }

    /**
     * Loads the picture with its current rotation and starts drawing.
     */
    public void resume() {
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        int side = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        bitmap = BitmapUtil.rotateBitmap(BitmapUtil.loadFittedBitmapFromFilePx(c, file, side, side), imageData.getRotation());
        updatePoints();
        isRunning = true;
        mThread = new Thread(this);
        mThread.start();
    }

    public void pause() {
        isRunning = false;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mThread = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePoints();
    }

    public void setLpr(PointF lpr) {
        this.lpr.set(lpr);
        lp.set(toView(lpr));
    }

    public void setRpr(PointF rpr) {
        this.rpr.set(rpr);
        rp.set(toView(rpr));
    }

    public PointF getLp() {
        return lp;
    }

    public PointF getRp() {
        return rp;
    }

    /**
     * Fits the shown picture into the view, centred.
     */
    private void updatePoints() {
        matrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            matrix.postScale(scale, scale);
            matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        }
        lp.set(toView(lpr));
        rp.set(toView(rpr));
    }

    /**
     * A raw fraction turned with the picture, then mapped to view pixels.
     */
    private PointF toView(PointF raw) {
        if (bitmap == null) return new PointF();
        PointF turned = MathUtil.calcRotatedPoint(raw, imageData.getRotation(), 1, 1);
        float[] xy = {turned.x * bitmap.getWidth(), turned.y * bitmap.getHeight()};
        matrix.mapPoints(xy);
        return new PointF(xy[0], xy[1]);
    }

    /**
     * Looks for a face in the shown picture and, when one is found, passes its eyes as raw
     * fractions to the CropInterface.
     */
    public void scanForFace() {
        if (bitmap == null) return;
        // FaceDetector needs RGB_565 and an even width.
        int w = bitmap.getWidth() & ~1;
        Bitmap faceBitmap = Bitmap.createBitmap(w, bitmap.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(faceBitmap).drawBitmap(bitmap, 0, 0, null);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        int found = new FaceDetector(w, bitmap.getHeight(), 1).findFaces(faceBitmap, faces);
        if (found > 0 && faces[0] != null) {
            PointF mid = new PointF();
            faces[0].getMidPoint(mid);
            float half = faces[0].eyesDistance() / 2;
            cropInterface.setPointsCall(toRaw(mid.x - half, mid.y), toRaw(mid.x + half, mid.y));
        }
    }

    /**
     * A pixel of the shown picture as a fraction of the raw, unturned picture.
     */
    private PointF toRaw(float x, float y) {
        return MathUtil.calcRotatedPoint(new PointF(x / bitmap.getWidth(), y / bitmap.getHeight()), -imageData.getRotation(), 1, 1);
    }

    @Override
    public void run() {
        // Redraws until pause() clears isRunning.
        while (isRunning) {
            if (mHolder.getSurface().isValid()) {
                Canvas canvas = mHolder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(Color.BLACK);
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, matrix, null);
                    }
                    canvas.drawCircle(lp.x, lp.y, BitmapUtil.dpToPx(8, c), paintLeft);
                    canvas.drawCircle(rp.x, rp.y, BitmapUtil.dpToPx(8, c), paintRight);
                    mHolder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
