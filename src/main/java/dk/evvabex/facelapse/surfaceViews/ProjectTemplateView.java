/*
 * Shows a face template bitmap on a surface and lets the user drag two reference points that
 * position, rotate and scale it. Each point is kept twice: as fractions of the view size (rpr,
 * lpr) and in pixels (rp, lp). Every setter updates its partner so both forms stay in step. resume
 * starts a render thread that repeatedly fills the surface and draws the template through a matrix
 * built from the two pixel points, while touch events on the UI thread move those points; pause
 * stops and joins that thread. Starting and resized positions come from the project's reference
 * points.
 */
package dk.evvabex.facelapse.surfaceViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.utils.BitmapUtil;
import dk.evvabex.facelapse.utils.MathUtil;

import java.io.File;

public class ProjectTemplateView extends SurfaceView implements Runnable {
    private static final String TAG = "ProjectTemplateView";
    private Context c;
    private volatile boolean isRunning;
    private SurfaceHolder mHolder;
    private Thread mThread;
    /**
     * rpr and lpr hold the right and left points as fractions of width and height; rp and lp hold
     * the same points in pixels and are read by the render thread every frame.
     */
    PointF rpr = new PointF();
    PointF lpr = new PointF();
    PointF rp = new PointF();
    PointF lp = new PointF();
    private Bitmap faceBitmap;
    private Paint paint;
    File src;
    private DisplayMetrics displayMetrics;
    private Project project;

    public ProjectTemplateView(Context context, Project project) {
        super(context);
        c = context;
        paint = new Paint();
        paint.setStrokeWidth(50);
        paint.setColor(Color.BLUE);
        displayMetrics = c.getResources().getDisplayMetrics();
        loadImage();
        mHolder = getHolder();
        this.project = project;
        setZOrderOnTop(true);


        getHolder().setFormat(PixelFormat.TRANSPARENT);
        setOnTouchListener(new touchListener());

        // In the constructor the view is not laid out yet, so getWidth and getHeight return 0 and
        // the pixel points start at the origin until onSizeChanged applies the project's ratios
        // again.
        setRpr(project.getRefPointR());
        setLpr(project.getRefPointL());
    }

    /**
     * Converts fractions to pixels, e.g. (0.25, 0.4) on a 1080 by 1080 view gives lp = (270, 432).
     */
    public void setLpr(PointF lpr) {
        this.lpr.set(lpr);
        lp.set(lpr.x * getWidth(), lpr.y * getHeight());
    }

    public void setRpr(PointF rpr) {
        this.rpr.set(rpr);
        rp.set(rpr.x * getWidth(), rpr.y * getHeight());
    }

    /**
     * Converts pixels to fractions; with a zero width or height the division gives infinite or NaN
     * ratios, so this is meant for use after layout.
     */
    public void setLp(PointF lp) {
        this.lp.set(lp);
        lpr.set(lp.x / getWidth(), lp.y / getHeight());
    }

    public void setRp(PointF rp) {
        this.rp.set(rp);
        rpr.set(rp.x / getWidth(), rp.y / getHeight());
    }

    /**
     * The getters return the live point objects, so changing one without its setter leaves the
     * paired fraction stale.
     */
    public PointF getRp() {
        return rp;
    }

    public PointF getLp() {
        return lp;
    }

    public PointF getRpr() {
        return rpr;
    }

    public PointF getLpr() {
        return lpr;
    }

    public void resume() {
        isRunning = true;
        mThread = new Thread(this);
        mThread.start();
        // onSizeChanged is called directly so the surface size and pixel points are refreshed from
        // the project each time the view resumes.
        onSizeChanged(0, 0, 0, 0);
        Log.i(TAG, "resume: " + project.getRefPointL()+" r"+project.getRefPointR());
    }

    public void pause() {
        // Clearing isRunning ends the loop in run, and join waits for the current frame to be
        // posted before the thread reference is dropped; mThread is only set by resume, so pause
        // needs a prior resume.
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
        displayMetrics = c.getResources().getDisplayMetrics();
        // The parent must be a FrameLayout; the buffer is made square, using the parent's width
        // for both sides, whatever w and h are.
        FrameLayout frameLayout = (FrameLayout) this.getParent();
        mHolder.setFixedSize(frameLayout.getWidth(), frameLayout.getWidth());
        setRpr(project.getRefPointR());
        setLpr(project.getRefPointL());
    }

    private void loadImage() {
        faceBitmap = BitmapUtil.loadBitmapFromResourceDp(c, R.drawable.face, 1080, 1080);
    }

    @Override
    public void run() {
        // Redraws without pause while running rather than waiting for changes; each frame reads rp
        // and lp as they are at that moment.
        while (isRunning) {
            if (mHolder.getSurface().isValid()) {
                Canvas canvas = mHolder.lockCanvas();
                // lockCanvas can return null if the surface goes away between the validity check
                // and the lock, and that frame is then skipped.
                if (canvas != null) {
                    canvas.drawColor(c.getResources().getColor(R.color.colorPrimary));
                    canvas.drawBitmap(faceBitmap, calcMatrix(), null);
                    mHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Rotates the template about its centre by the angle of the line between the two points,
     * scales it so its width becomes 3.2 times their distance, then shifts it by the points'
     * midpoint less half the scaled size. For points 200 px apart and a 1080 px wide bitmap, scale
     * = 200 / 1080 * 3.2 ≈ 0.593.
     */
    private Matrix calcMatrix() {
        float rad = MathUtil.calcFullRad(rp, lp);
        Matrix matrix = new Matrix();
        matrix.postRotate((float) Math.toDegrees(rad), faceBitmap.getHeight() / 2, faceBitmap.getWidth() / 2);

        float pointDis = MathUtil.calcPointDis(lp, rp);
        float scale = (float) ((pointDis / faceBitmap.getWidth()) * 3.2);

        matrix.postScale(scale, scale, scale, scale);
        PointF center = MathUtil.avgPoint(lp, rp);
        matrix.postTranslate(center.x - (faceBitmap.getHeight() / 2) * scale, center.y - (faceBitmap.getWidth() / 2) * scale);
        return matrix;
    }

    /**
     * Chooses on ACTION_DOWN which point a gesture drags and moves it on ACTION_MOVE;
     * selectedPoint is 1 for the right point, 2 for the left and 0 for moving both.
     */
    private class touchListener implements OnTouchListener {
        private int selectedPoint;
        /**
         * A 48 dp radius in pixels; a point farther than this from the touch cannot be picked.
         */
        final float selectRad = BitmapUtil.dpToPx(48, c);

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            Log.i(TAG, "onTouch: " + lp + " " + rp);
            Log.i(TAG, "onTouch: " + lpr + " " + rpr);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The nearer point within selectRad wins: bestDis shrinks to rDis when the
                    // right point qualifies, so the left one replaces it only if it is closer
                    // still. With selectRad 144 px, rDis 100 and lDis 80, selectedPoint ends as 2.
                    float rDis, lDis, bestDis = selectRad;
                    selectedPoint = 0;
                    rDis = MathUtil.calcPointDis(getRp(), new PointF(event.getX(), event.getY()));
                    lDis = MathUtil.calcPointDis(getLp(), new PointF(event.getX(), event.getY()));

                    if (bestDis > rDis) {
                        bestDis = rDis;
                        selectedPoint = 1;
                    }
                    if (bestDis > lDis) {
                        selectedPoint = 2;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A selected point follows the finger directly through its fraction setter.
                    if (selectedPoint == 1)
                        setRpr(new PointF(event.getX() / getWidth(), event.getY() / getHeight()));
                    else if (selectedPoint == 2)
                        setLpr(new PointF(event.getX() / getWidth(), event.getY() / getHeight()));
                    else {
                        // With no point selected both get the same offset, so the template moves
                        // without changing its angle or size.
                        setRp(calcNewPoint(rp, event));
                        setLp(calcNewPoint(lp, event));
                    }
                    break;
            }


            // Returning true consumes ACTION_DOWN, which keeps the later events of the gesture
            // coming to this listener.
            return true;
        }

        /**
         * Offsets the given point in place by twice the distance between the event's current
         * position and its oldest batched sample; without history the offset is zero. The same
         * object comes back, so the following setRp or setLp only refreshes the fraction.
         */
        private PointF calcNewPoint(PointF initialPoint, MotionEvent event) {
            PointF dif = new PointF();
            if (event.getHistorySize() > 0)
                dif.set(event.getX() - event.getHistoricalX(0), (event.getY() - event.getHistoricalY(0)));
            initialPoint.offset(dif.x * 2, dif.y * 2);
            return initialPoint;

        }
    }
}
