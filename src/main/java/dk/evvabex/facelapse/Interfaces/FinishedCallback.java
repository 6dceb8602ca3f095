/*
 * Signals that background work has ended; SaveBitmapAsync calls it after its write attempt.
 */
package dk.evvabex.facelapse.Interfaces;

public interface FinishedCallback {
    public void finished();
}
