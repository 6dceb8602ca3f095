/*
 * Shows a magnified square crop of a large image around a chosen point, with an overlay bitmap
 * drawn on top. A BitmapRegionDecoder opened on the image's raw file decodes only the needed
 * region. That region is downsampled, resized to half the screen's short side, rotated by the
 * image's rotation and drawn on a surface of that same fixed size. resume reloads the image and
 * starts a render thread that redraws only when the point object changes or the update flag is
 * set; pause stops and joins it. Points are in the image's pixel coordinates, and setPoint ignores
 * any outside the image.
 */
package dk.evvabex.facelapse.surfaceViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.utils.BitmapUtil;

import java.io.File;
import java.io.IOException;

public class ZoomView extends SurfaceView implements Runnable {
    private static final String TAG = "ZoomView";
    private Context c;
    private volatile boolean isRunning;
    private SurfaceHolder mHolder;
    private Thread mThread;
    Bitmap overlay;
    BitmapRegionDecoder regionDecoder;
    /**
     * point is compared with lastPoint by reference, so any new object stored by setPoint triggers
     * a redraw, even with equal coordinates.
     */
    PointF point = new PointF();
    private PointF lastPoint = new PointF();
    /**
     * With zoom 2 the crop side comes out as a quarter of the image's longer side.
     */
    float zoom = 2;
    Rect rect = new Rect();
    private Rect imageRect = new Rect();
    ImageData imageData;
    private DisplayMetrics displayMetrics;
    /**
     * Side of the decoded square in image pixels; 0 means the next frame computes it from zoom,
     * and it is kept after that.
     */
    private int side = 0;
    /**
     * Forces a redraw on the next loop pass even if the point is unchanged.
     */
    private boolean update;
    int overlayId;
    private final int screenLong;
    private int screenShort;
    private File lastFile;

    public ZoomView(Context context, ImageData imageData, int drawable) {
        super(context);
        overlayId = drawable;
        c = context;
        this.imageData = imageData;
        displayMetrics = c.getResources().getDisplayMetrics();
        // Short and long screen sides, taken independent of orientation.
        screenShort = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        screenLong = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
        loadImage();
        mHolder = getHolder();

        onSizeChanged(0, 0, 0, 0);
    }

    public void setPoint(float x, float y) {
        setPoint(new PointF(x, y));
    }

    //Prevent selection outside of the image
    public void setPoint(PointF point) {
        // The cast truncates the coordinates, and Rect.contains excludes the right and bottom
        // edges; if the decoder could not be opened imageRect stays empty and every point is
        // rejected.
        if (imageRect.contains((int) point.x, (int) point.y))
            this.point = point;

    }

    //Adjust checks if selected point will look outside of image
    private void setDecodeRect() {
        // ratio maps screen pixels to image pixels by the image's longer side. For a 4000 by 3000
        // image and a 1080 px short screen side, ratio ≈ 3.70 and side = 540 * 3.70 / 2 ≈ 1000, so
        // a square of about 1000 px around the point is decoded.
        double ratio = (double) Math.max(regionDecoder.getHeight(), regionDecoder.getWidth()) / screenShort;
        if (side == 0)
            side = (int) (screenShort / 2 * ratio / zoom);

        Rect tempRect = new Rect((int) point.x - side / 2, (int) point.y - side / 2, (int) point.x + side / 2, (int) point.y + side / 2);
        // The square is taken only if it overlaps the image at all; otherwise the previous rect
        // stays. A partial overlap is kept as is, without clamping to the image.
        if (tempRect.intersects(0, 0, regionDecoder.getWidth(), regionDecoder.getHeight()))
            rect.set(tempRect);
    }

    public void resume() {
        // The decoder is reopened so a changed raw file is used, and update is set so the first
        // frame draws even though point equals lastPoint.
        loadImage();
        onSizeChanged(0, 0, 0, 0);
        isRunning = true;
        mThread = new Thread(this);
        mThread.start();
        update = true;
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

    /**
     * The new side applies from the next frame; passing 0 makes the next frame compute it from
     * zoom again.
     */
    public void setSide(int side) {
        this.side = side;
        update = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The buffer is a square of half the short screen side, the same size as the decoded crop
        // and the overlay.
        mHolder.setFixedSize(screenShort / 2, screenShort / 2);
    }

    private void loadImage() {
        try {
            Log.i(TAG, "loadImage: "+imageData.getRaw(c).toString());
            regionDecoder = BitmapRegionDecoder.newInstance(imageData.getRaw(c).toString(), true);
            imageRect.set(0, 0, regionDecoder.getWidth(), regionDecoder.getHeight());
        } catch (IOException e) {
            e.printStackTrace();
        }
        overlay = BitmapUtil.loadBitmapFromResourcePx(c, overlayId, screenShort / 2, screenShort / 2);
    }

    @Override
    public void run() {
        while (isRunning) {
            if (mHolder.getSurface().isValid())
                if (!(point == lastPoint) || update) {
                    update = false;
                    lastPoint = point;
                    Canvas canvas = mHolder.lockCanvas();
                    // If the decoder failed to open, the canvas is posted without drawing.
                    if (regionDecoder != null)
                    {
                        setDecodeRect();
                        // decodeAndFit is given screenShort and returns a square of half that, so
                        // it fills the fixed surface before being turned by the image's stored
                        // rotation.
                        Bitmap bmp = BitmapUtil.rotateBitmap(decodeAndFit(rect, regionDecoder, screenShort, screenShort), imageData.getRotation());
                        canvas.drawBitmap(bmp, 0, 0, null);
                        canvas.drawBitmap(overlay, 0, 0, null);
                    }
                    mHolder.unlockCanvasAndPost(canvas);
                }
        }
    }

    /**
     * BitmapUtil picks inSampleSize from the region and the requested output, so large regions are
     * decoded smaller before the final resize to an outWidth / 2 square; outHeight only affects
     * the sample size.
     */
    private static Bitmap decodeAndFit(Rect rect, BitmapRegionDecoder decoder, int outWidth, int outHeight) {
        int sampleSize = BitmapUtil.calculateInSampleSize(rect.height(), rect.width(), outWidth, outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        Bitmap sampledBitmap = decoder.decodeRegion(rect, options);

        int x = outWidth / 2;

        return BitmapUtil.createResizedBitmap(sampledBitmap, x, x);
    }

}
