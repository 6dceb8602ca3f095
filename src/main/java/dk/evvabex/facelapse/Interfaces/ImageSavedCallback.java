/*
 * Callback that reports a saved image file to whoever implements it.
 */
package dk.evvabex.facelapse.Interfaces;

import java.io.File;

public interface ImageSavedCallback {
    public void imageSaved(File file);
}
