/*
 * Mutable holder that a worker fills in and passes to WorkerCallback.taskCompleted.
 */
package by.alretia.android.common.worker;

/**
 * The outcome of a ComplexTask: its id and the status it ended with.
 */
public class TaskResult {

    /**
     * The worker tests show a chain that completes ending FINISHED and a chain whose step fails
     * ending ERROR.
     */
    public enum Status {
        NOT_STARTED,
        RUNNING,
        FINISHED,
        CANCELLED,
        ERROR
    }

    /**
     * The worker tests use this id as the task's identity: a second task with an equal id is
     * skipped while the first runs, and cancelTask finds a task by it.
     */
    private Object taskId;
    /**
     * Written on the worker thread and read on the main thread.
     */
    private volatile Status status;

    /**
     * Returns the id as the type the caller expects, e.g. {@code String id = result.getTaskId();}.
     * A wrong type fails with ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T> T getTaskId() {
        return (T) taskId;
    }

    public void setTaskId(Object taskId) {
        this.taskId = taskId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
