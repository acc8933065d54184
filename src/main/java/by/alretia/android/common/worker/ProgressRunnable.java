/*
 * A Runnable that is handed a tracker to report its progress to.
 */
package by.alretia.android.common.worker;

public interface ProgressRunnable extends Runnable {
    public void setProgressTracker(ProgressTracker tracker);
}
