/*
 * Listener that a WorkerActivity registers with WorkerService.setWorkerCallback to follow task
 * progress and results.
 */
package by.alretia.android.common.worker;

/**
 * Receives progress and completion of the tasks run by WorkerService, on the main thread.
 */
public interface WorkerCallback {

    void taskProgressUpdated(ProgressTracker progressTracker);

    void taskCompleted(TaskResult result);
}
