/*
 * Callback through which a saved picture file is handed back; CameraActivity implements it.
 */
package dk.evvabex.facelapse.Interfaces;

import java.io.File;

public interface CameraInterface {
    public void pictureSaved(File savedFile);
}
