package by.alretia.android.common.worker;

import java.util.concurrent.Callable;

/**
 * This class incapsulate the conception of complex task which is "chain of tasks", that after
 * execution brings particular result. ComplexTask also has unique 'id' which allows
 * to identify it in the system.
 */
public class ComplexTask implements Callable<TaskResult> {


    private final Object id;
    private final Runnable[] taskChain;

    private final TaskResult taskResult;
    private final ProgressTracker progressTracker = new ProgressTracker();

    /**
     * Splits progress evenly. With 3 tasks the end points are 0.333, 0.667 and 1.0. The last is
     * forced to exactly 1 so that float rounding cannot leave the total short of complete.
     */
    public ComplexTask(Object id, ProgressRunnable... taskChain) {
        this.id = id;
        this.taskChain = taskChain;
        taskResult = new TaskResult();
        float[] progresses = new float[taskChain.length];
        float step = 1.0f / taskChain.length;
        for (int i = 0; i < progresses.length; i++) {
            progresses[i] = (i + 1) * step;
            if (i == progresses.length - 1) {
                progresses[i] = 1f;
            }
        }
        init(taskChain, progresses);
    }

    /**
     * progress array should have the same length with taskChain array. It specifies the
     * progress of the end of every ProgressRunnable. Note that tasks from taskChain
     * are expected not to report their progress greater than 1.0.
     */
    public ComplexTask(Object id, ProgressRunnable[] taskChain, float[] progresses) {
        this.id = id;
        this.taskChain = taskChain;
        taskResult = new TaskResult();
        init(taskChain, progresses);
    }

    private void init(ProgressRunnable[] taskChain, float[] progresses) {
        taskResult.setTaskId(id);
        progressTracker.setTaskId(id);
        // Checked after the ids are assigned but before any child tracker is created.
        if (progresses.length != taskChain.length) {
            throw new IllegalArgumentException("'taskChain' size must be equal to 'progresses' size");
        }
        taskResult.setStatus(TaskResult.Status.NOT_STARTED);
        float previous = 0f;
        int i = 0;
        for (ProgressRunnable runnable : taskChain) {
            // Each task gets a child tracker for the parent slice [previous end, its own end], and
            // the task reports within 0..1.
            runnable.setProgressTracker(progressTracker.newChildTracker(previous, progresses[i], 0f, 1f));
            previous = progresses[i];
            i++;
        }
    }

    public Object getId() {
        return id;
    }

    @Override
    public TaskResult call() throws Exception {
        taskResult.setStatus(TaskResult.Status.RUNNING);
        try {
            for (Runnable runnable : taskChain) {
                // Future.cancel(true) interrupts this thread, but that is only seen between tasks.
                // A task that is already running completes unless it checks for interruption
                // itself.
                if (Thread.currentThread().isInterrupted()) {
                    taskResult.setStatus(TaskResult.Status.CANCELLED);
                    return taskResult;
                }
                runnable.run();
            }
        } catch (ExecutionRuntimeException e) {
            taskResult.setStatus(TaskResult.Status.ERROR);
            return taskResult;
        }
        taskResult.setStatus(TaskResult.Status.FINISHED);
        return taskResult;
    }

    public ProgressTracker getProgressTracker() {
        return progressTracker;
    }
}
