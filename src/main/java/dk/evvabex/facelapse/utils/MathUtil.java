/*
 * Static helpers for 2D geometry on Android PointF, Rect and RectF: vector arithmetic, distances,
 * angles, rotation of vectors and of points under quarter-turn image rotations, bounding boxes of
 * rotated rectangles, and English ordinal suffixes. Each returns a new value and leaves its
 * arguments unchanged. Several build on one another, such as calcFullRad on pointSubtract and
 * pointMultiply, and the rect helpers on rotateVectorRadians and absVec.
 */
package dk.evvabex.facelapse.utils;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

public class MathUtil {
    private static final String TAG = "MathUtil";

    /**
     * Rotates both diagonals of the rectangle and takes the larger absolute component of each axis
     * as the size of the rotated box, centred on the original centre. A 100 by 50 rect turned by
     * π/2 gives diagonals (-50, -100) and (-50, 100), so w = 50 and h = 100.
     */
    public static Rect scaleRectForRotation(Rect rect, float rad) {

        PointF v1 = rotateVectorRadians(new PointF(rect.left - rect.right, rect.bottom - rect.top), rad);
        PointF v2 = rotateVectorRadians(new PointF(rect.right - rect.left, rect.bottom - rect.top), rad);

        v1 = absVec(v1);
        v2 = absVec(v2);

        float h = Math.max(v1.y, v2.y);
        float w = Math.max(v1.x, v2.x);

        PointF center = new PointF(rect.exactCenterX(), rect.exactCenterY());
        // Edges are cast to int, truncating toward zero, so the box can be up to a pixel off the
        // exact bound.
        int top = (int) (center.y - h / 2);
        int left = (int) (center.x - w / 2);
        int bottom = (int) (center.y + h / 2);
        int right = (int) (center.x + w / 2);
        Rect scaledRect = new Rect(left, top, right, bottom);
        return scaledRect;
    }

    public static PointF absVec(PointF v1) {
        return new PointF(Math.abs(v1.x), Math.abs(v1.y));
    }

    public static PointF pointPlus(PointF p1, PointF p2) {
        return new PointF(p1.x + p2.x, p1.y + p2.y);
    }

    /**
     * Numbers ending in 11, 12 or 13 take "th", others follow their last digit: 22 gives "22nd",
     * 112 gives "112th". i must be non-negative, since a negative remainder cannot index suffixes.
     */
    public static String ordinal(int i) {
        String[] suffixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        String s;
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                s = i + "th";
                break;
            default:
                s = i + suffixes[i % 10];
        }
        return s;
    }

    /**
     * Returns the angle of the vector from p to c in [0, 2π), measured from +x toward +y. With c =
     * (0, 1) and p = (0, 0) the unit vector is (0, 1) and the result is π/2; with c = (0, 0) and p
     * = (1, 0) it is π. If c equals p the length is zero and the result is NaN.
     */
    public static float calcFullRad(PointF c, PointF p) {
        double rad;
        PointF v = pointSubtract(c, p);
        v = pointMultiply(v, 1 / v.length());
        if (v.x < 0)
            rad = -Math.asin(v.y) + Math.PI;
        else if (v.x >= 0 && v.y <= 0)
            rad = Math.PI * 2 + Math.asin(v.y);
        else {
            rad = Math.asin(v.y);
        }
        return (float) rad;
    }

    /**
     * In screen coordinates, where y points down, positive angles turn the vector clockwise.
     */
    public static PointF rotateVectorRadians(PointF v, double radians) {
        double ca = Math.cos(radians);
        double sa = Math.sin(radians);
        return new PointF((float) (v.x * ca - v.y * sa), (float) (v.x * sa + v.y * ca));
    }

    /**
     * Maps a point in a w by h image to its place after a quarter-turn rotation; angles that are
     * not a multiple of 90 leave it unchanged. For w = 4000, h = 3000, point (1000, 500) and
     * rotation 90, the result is (2500, 1000).
     */
    public static PointF calcRotatedPoint(PointF point, int rotation, float w, float h) {
        PointF p = new PointF();
        p.set(point);
        if (rotation % 360 == 270 || rotation % 360 == -90) {
            p.set(p.y, w - p.x);
        } else if (rotation % 360 == 180 || rotation % 360 == -180) {
            p.set(w - p.x, h - p.y);
        } else if (rotation % 360 == 90 || rotation % 360 == -270) {
            p.set(h-p.y,p.x);
        }
        Log.i(TAG, "calcRotatedPoint: "+rotation+" "+p+" "+w+" "+h);
        return p;
    }

    public static PointF pointMultiply(PointF v, float m) {
        return new PointF(v.x * m, v.y * m);
    }

    /**
     * adjAspectRatio and undoAspectRatio are inverses: dividing y by ratio and then multiplying by
     * it restores the point, up to float rounding.
     */
    public static PointF adjAspectRatio(PointF p, double ratio) {
        return new PointF(p.x, (float) (p.y / ratio));
    }

    public static PointF undoAspectRatio(PointF p, double ratio) {
        return new PointF(p.x, (float) (p.y * ratio));
    }

    public static PointF avgPoint(PointF r, PointF l) {
        return new PointF((r.x + l.x) / 2, (r.y + l.y) / 2);
    }

    /**
     * Angle at c between p1 and p2 from the dot product, from 0 to 180 degrees; if either point
     * equals c, a length is zero and the result is NaN.
     */
    public static float pointDegree(PointF c, PointF p1, PointF p2) {
        PointF v1 = pointSubtract(p1, c);
        PointF v2 = pointSubtract(p2, c);
        return (float) Math.toDegrees(Math.acos((vectorScalar(v1, v2) / (v1.length() * v2.length()))));
    }

    /**
     * Same angle as pointDegree, in radians from 0 to π.
     */
    public static float pointRadians(PointF c, PointF p1, PointF p2) {
        PointF v1 = pointSubtract(p1, c);
        PointF v2 = pointSubtract(p2, c);
        return (float) Math.acos((vectorScalar(v1, v2) / (v1.length() * v2.length())));
    }

    public static PointF pointSubtract(PointF p1, PointF p2) {
        float xDis = p1.x - p2.x;
        float yDis = p1.y - p2.y;
        return new PointF(xDis, yDis);
    }

    public static float vectorScalar(PointF p1, PointF p2) {
        return p1.x * p2.x + p1.y * p2.y;
    }

    public static PointF vectorMultiplyCoordinates(PointF p1, PointF p2) {
        return new PointF((p1.x * p2.x), (p1.y * p2.y));
    }

    /**
     * Same as scaleRectForRotation for RectF; the centre is exact, but the edges are still
     * truncated to whole numbers.
     */
    public static RectF scaleRectFForRotation(RectF rect, float rad) {

        PointF v1 = rotateVectorRadians(new PointF(rect.left - rect.right, rect.bottom - rect.top), rad);
        PointF v2 = rotateVectorRadians(new PointF(rect.right - rect.left, rect.bottom - rect.top), rad);

        v1 = absVec(v1);
        v2 = absVec(v2);

        float h = Math.max(v1.y, v2.y);
        float w = Math.max(v1.x, v2.x);

        PointF center = new PointF(rect.centerX(), rect.centerY());
        int top = (int) (center.y - h / 2);
        int left = (int) (center.x - w / 2);
        int bottom = (int) (center.y + h / 2);
        int right = (int) (center.x + w / 2);
        return new RectF(left, top, right, bottom);
    }

    /**
     * Euclidean distance, e.g. (0, 0) to (3, 4) gives 5.
     */
    public static float calcPointDis(PointF p1, PointF p2){

        float a = p1.x - p2.x;
        float b = p1.y - p2.y;
        float c = (float)Math.sqrt((a*a)+(b*b));

        return c;
    }
}
