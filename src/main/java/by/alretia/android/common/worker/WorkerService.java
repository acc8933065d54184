/*
 * Runs ComplexTask instances on a pool of two threads and reports their progress and results to
 * one weakly held WorkerCallback on the main thread. addTask registers the service as the task's
 * progress listener, submits the task to an ExecutorCompletionService and records its Future in
 * tasksMap under the task id. A listener thread started in onCreate takes each finished Future,
 * drops it from the map and posts its result through the handler. The service stops itself once
 * tasksMap is empty and bindCounter is zero, checked after completions and unbinds. The map's own
 * lock guards the check-then-act steps.
 */
package by.alretia.android.common.worker;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This service contains thread pool which is responsible for doing background tasks.
 * All UI-depended logic should be done by clients. Application logic which you should do
 * in here is a logic between different threads.
 *
 * WorkerService does not support background tasks to be run from binary applications.
 * Be sure that you run tasks only from the same APK file.
 */
@SuppressLint("Registered")
public class WorkerService extends Service implements ProgressTracker.OnProgressChangedListener {

    public static final String TAG = WorkerService.class.getSimpleName();

    private int bindCounter;
    private final Map<Object, Future<TaskResult>> tasksMap = Collections.synchronizedMap(new HashMap<Object, Future<TaskResult>>());

    private final IBinder mBinder = new WorkerBinder();

    /**
     * Weak, so the service does not keep the callback's owner alive; once it is collected, events
     * are dropped.
     */
    private Reference<WorkerCallback> workerCallback;

    private final LinkedBlockingQueue<Runnable> workingQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Core and maximum size are both two with an unbounded queue, so at most two tasks run at once
     * and the rest wait in submission order.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(2, 2,
            0L, TimeUnit.SECONDS, workingQueue);
    private final ExecutorCompletionService<TaskResult> executorCompletionService = new ExecutorCompletionService<TaskResult>(executor);
    private Thread resultListenerThread;
    /**
     * Created while the service is built on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        resultListenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // Blocks until any submitted task finishes; cancelled tasks arrive here
                        // too.
                        final Future<TaskResult> taskResultFuture = executorCompletionService.take();

                        synchronized (tasksMap) {
                            // The map is keyed by id, so the Future is found by a linear search;
                            // breaking right after the removal keeps the loop from touching the
                            // iterator again.
                            for (Map.Entry<Object, Future<TaskResult>> entry : tasksMap.entrySet()) {
                                if (entry.getValue().equals(taskResultFuture)) {
                                    tasksMap.remove(entry.getKey());
                                    break;
                                }
                            }
                        }
                        // The Future is already done, so this does not wait; an exception thrown
                        // out of a step surfaces here as ExecutionException.
                        final TaskResult result = taskResultFuture.get();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WorkerCallback callback = workerCallback.get();
                                if (callback != null) {
                                    callback.taskCompleted(result);
                                }
                            }
                        });

                        // Checked after each completion, because the map may have just become
                        // empty.
                        checkAndStopIfNeeded();
                    } catch (InterruptedException e) {
                        // onDestroy interrupts this thread to end the loop.
                        break;
                    } catch (ExecutionException e) {
                        // A step threw: this task delivers no result, but the loop goes on for
                        // the others.
                        Log.e(TAG, e.getMessage(), e);
                        checkAndStopIfNeeded();
                    } catch (CancellationException e) {
                        // had been cancelled
                        Log.i(TAG, "Task was cancelled");
                    }
                }
            }
        });
        resultListenerThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onUnbind returns true, so later binds arrive through onRebind, and both must count.
        bindCounter++;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        bindCounter++;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bindCounter--;
        checkAndStopIfNeeded();
        return true;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying WorkerService");
        // Runs in this order: the loop stops first, queued work is cleared, running tasks are
        // interrupted, and pending posts are removed so no callback fires after destruction.
        resultListenerThread.interrupt();
        workingQueue.clear();
        tasksMap.clear();
        executor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Checks if it is time to stop this service and stops if yes
     */
    void checkAndStopIfNeeded() {
        synchronized (tasksMap) {
            // stopSelf without a start id stops the service regardless of how many times it was
            // started.
            if (tasksMap.isEmpty() && (bindCounter == 0)) {
                stopSelf();
            }
        }
    }

    /**
     * Sets callback which will be called on different events happening with the worker.
     * Callback methods are invoked on main thread.
     */
    public void setWorkerCallback(WorkerCallback workerCallback) {
        this.workerCallback = new WeakReference<WorkerCallback>(workerCallback);
    }


    /**
     * Adds task to executor queue
     */
    public void addTask(ComplexTask task) {
        // The id is the map key, so it cannot be null.
        if (task.getId() == null) {
            throw new IllegalArgumentException("ComplexTask should have non null id");
        }
        synchronized (tasksMap) {
            // A second task with the same id is dropped only while the first is still in the map.
            if (tasksMap.containsKey(task.getId())) {
                Log.w(TAG, "Task with identifier: " + task.getId() + " has been already added to the queue and may be executing. Skipping addition of new task.");
            } else {
                // Set before submitting, so the first progress report already reaches the service.
                task.getProgressTracker().setListener(this);
                Future<TaskResult> taskResult = executorCompletionService.submit(task);
                tasksMap.put(task.getId(), taskResult);
            }
        }
    }

    /**
     * Cancels the task
     */
    public void cancelTask(Object taskId) {
        // Removed first so the listener thread does not find it; cancel(true) interrupts the
        // worker, and ComplexTask checks for that between steps.
        Future<TaskResult> taskFuture = tasksMap.remove(taskId);
        if (taskFuture != null) {
            taskFuture.cancel(true);
        }
    }

    @Override
    public void onProgressChanged(final ProgressTracker progressTracker) {
        // Called on a pool thread, so it is posted to the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                WorkerCallback callback = workerCallback.get();
                if (callback != null) {
                    callback.taskProgressUpdated(progressTracker);
                }
            }
        });
    }

    /**
     * Hands out the service instance directly, which works only for clients in the same process.
     */
    public class WorkerBinder extends Binder {
        public WorkerService getService() {
            return WorkerService.this;
        }
    }

}
