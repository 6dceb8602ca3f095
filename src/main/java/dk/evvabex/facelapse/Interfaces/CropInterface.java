/*
 * Callback that hands over a new left and right point pair; CropActivity implements it.
 */
package dk.evvabex.facelapse.Interfaces;

import android.graphics.PointF;

public interface CropInterface {
    public void setPointsCall(PointF lp, PointF rp);
    public void setPointsRotatedCall(PointF lp, PointF rp);
}
