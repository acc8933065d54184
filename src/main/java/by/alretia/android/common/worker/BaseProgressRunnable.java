package by.alretia.android.common.worker;

/**
 * This class is a base implementation of the ProgressRunnable interface.
 * Using this class will free you from the infrastructure code in every ProgressRunnable.
 * It also synchronizes access to the progress tracker.
 */
public abstract class BaseProgressRunnable implements ProgressRunnable {
    /**
     * Guards the tracker, so one set on the constructing thread is visible to the worker thread
     * that runs the task.
     */
    private final Object lock = new Object();
    private ProgressTracker progressTracker;

    @Override
    public void setProgressTracker(ProgressTracker progressTracker) {
        synchronized (lock) {
            this.progressTracker = progressTracker;
        }
    }

    /**
     * Null until setProgressTracker is called. ComplexTask sets it in its constructor.
     */
    protected ProgressTracker getProgressTracker() {
        synchronized (lock) {
            return progressTracker;
        }
    }
}
