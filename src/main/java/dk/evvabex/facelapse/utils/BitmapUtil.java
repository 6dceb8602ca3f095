package dk.evvabex.facelapse.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;

import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.StorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decoding, scaling, turning and saving of bitmaps. Degrees turn clockwise, as in
 * MathUtil.calcRotatedPoint.
 */
public class BitmapUtil {

    /**
     * Turns the bitmap clockwise by degrees, a multiple of 90 that may be negative. A full turn
     * returns the same bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the file sampled down, then scales it so that it fits inside w x h, keeping its
     * aspect ratio.
     */
    public static Bitmap loadFittedBitmapFromFilePx(Context c, File file, int w, int h) {
        Bitmap bitmap = decodeSampled(file, w, h);
        if (bitmap == null) return null;
        float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        if (scale >= 1) return bitmap;
        return createResizedBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)));
    }

    /**
     * The image size in pixels, read from the file's header only. (0,0) when it can't be read.
     */
    public static Point getImageFileDim(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return new Point(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    public static int dpToPx(int dp, Context c) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static Bitmap loadBitmapFromResourceDp(Context c, int resId, int w, int h) {
        return loadBitmapFromResourcePx(c, resId, dpToPx(w, c), dpToPx(h, c));
    }

    /**
     * Decodes the drawable resource scaled to exactly w x h pixels.
     */
    public static Bitmap loadBitmapFromResourcePx(Context c, int resId, int w, int h) {
        return createResizedBitmap(BitmapFactory.decodeResource(c.getResources(), resId), w, h);
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(int height, int width, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap createResizedBitmap(Bitmap bitmap, int w, int h) {
        if (bitmap.getWidth() == w && bitmap.getHeight() == h) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * Decodes the file sampled down and scaled to exactly w x h.
     */
    public static Bitmap loadBitmapFromFile(File file, int w, int h) {
        return createResizedBitmap(decodeSampled(file, w, h), w, h);
    }

    /**
     * Renders the raw picture of imageData in its project's final size: the picture is turned and
     * scaled about its left point and moved so that its left and right points land on the
     * project's left and right reference points. The turn by the ImageData rotation is part of
     * that mapping, as two point pairs fix it.
     */
    public static Bitmap cutAndRotate(ImageData imageData, Context c) throws IOException {
        Project project = StorageProvider.getProject(c, imageData.getParentId());
        Point size = project.getFinalSize();
        File raw = imageData.getRaw(c);
        Point dim = getImageFileDim(raw);
        if (dim.x == 0 || dim.y == 0) throw new IOException("Can't read " + raw);

        PointF l = MathUtil.vectorMultiplyCoordinates(imageData.getPointL(), new PointF(dim.x, dim.y));
        PointF r = MathUtil.vectorMultiplyCoordinates(imageData.getPointR(), new PointF(dim.x, dim.y));
        PointF refL = MathUtil.vectorMultiplyCoordinates(project.getRefPointL(), new PointF(size.x, size.y));
        PointF refR = MathUtil.vectorMultiplyCoordinates(project.getRefPointR(), new PointF(size.x, size.y));
        PointF from = MathUtil.pointSubtract(r, l);
        PointF to = MathUtil.pointSubtract(refR, refL);
        float scale = to.length() / from.length();

        // Pixels the result does not need are skipped while decoding.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (options.inSampleSize * 2 * scale <= 1) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(raw.getAbsolutePath(), options);
        if (bitmap == null) throw new IOException("Can't decode " + raw);
        float sampled = (float) bitmap.getWidth() / dim.x;

        Matrix matrix = new Matrix();
        matrix.postTranslate(-l.x * sampled, -l.y * sampled);
        matrix.postRotate((float) Math.toDegrees(Math.atan2(to.y, to.x) - Math.atan2(from.y, from.x)));
        matrix.postScale(scale / sampled, scale / sampled);
        matrix.postTranslate(refL.x, refL.y);

        Bitmap result = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    private static Bitmap decodeSampled(File file, int w, int h) {
        Point dim = getImageFileDim(file);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(dim.y, dim.x, w, h);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
