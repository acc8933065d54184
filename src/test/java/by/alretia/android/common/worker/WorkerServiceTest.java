/*
 * Drives WorkerService through a Robolectric activity. The activity receives the service in
 * onWorkerAvailable, registers itself as the callback, and records every progress value and
 * result, plus whether any arrived off the main looper. Step tasks block on latches, so each test
 * controls when a step runs, finishes or is interrupted. AndroidHost binds the service and pumps
 * the main looper until a condition holds.
 */
package by.alretia.android.common.worker;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import apphost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkerServiceTest {

	public static class TestActivity extends WorkerActivity implements WorkerCallback {
		final List<Float> progress = new ArrayList<Float>();
		final List<TaskResult> completed = new ArrayList<TaskResult>();
		/**
		 * Stays false only if every callback ran on the main looper. The OR-assignment keeps one
		 * off-thread call from being hidden by later on-thread ones.
		 */
		boolean offMainThread;
		WorkerService worker;

		@Override
		protected void onWorkerAvailable(WorkerService workerService) {
			worker = workerService;
			// Registered from the availability hook, so setUp can wait for worker to be non-null
			// before tasks are added.
			worker.setWorkerCallback(this);
		}

		@Override
		public void taskProgressUpdated(ProgressTracker progressTracker) {
			offMainThread |= Looper.myLooper() != Looper.getMainLooper();
			progress.add(progressTracker.getProgress());
		}

		@Override
		public void taskCompleted(TaskResult result) {
			offMainThread |= Looper.myLooper() != Looper.getMainLooper();
			completed.add(result);
		}
	}

	/** Sets its progress to half, waits for release, then completes it; flags an interrupt. */
	static class Step extends BaseProgressRunnable {
		/**
		 * Lets the test know the step is running and its half progress is already set.
		 */
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicBoolean interrupted = new AtomicBoolean();

		@Override
		public void run() {
			getProgressTracker().setProgress(0.5f);
			started.countDown();
			try {
				// The wait is bounded, so a step that is never released still ends within 10
				// seconds. The await result is ignored, and progress 1 is set either way.
				release.await(10, TimeUnit.SECONDS);
				getProgressTracker().setProgress(1f);
			} catch (InterruptedException e) {
				interrupted.set(true);
				// Restores the interrupt flag that catching cleared, so the code running the step
				// can see the cancellation.
				Thread.currentThread().interrupt();
			}
		}
	}

	private WorkerService service;
	private ActivityController<TestActivity> controller;
	private TestActivity activity;

	@Before
	public void setUp() {
		service = AndroidHost.bindWorkerService();
		controller = Robolectric.buildActivity(TestActivity.class).setup();
		activity = controller.get();
		// Waits until the activity has received the service, so worker is non-null before any test
		// calls addTask.
		assertTrue(AndroidHost.runUntil(() -> activity.worker != null, 10000));
	}

	@After
	public void tearDown() {
		// Runs the activity through its teardown callbacks before destroying the service.
		controller.pause().stop().destroy();
		service.onDestroy();
	}

	/** Progress and completion reach the callback on the main thread; a duplicate id is skipped. */
	@Test
	public void reportsProgressAndCompletionAndSkipsDuplicateId() throws Exception {
		Step step = new Step();
		Step duplicate = new Step();
		activity.worker.addTask(new ComplexTask("t", step));
		// Waiting for started ensures the first task is running when the duplicate with the same
		// id arrives.
		assertTrue(step.started.await(10, TimeUnit.SECONDS));
		activity.worker.addTask(new ComplexTask("t", duplicate));
		step.release.countDown();

		assertTrue(AndroidHost.runUntil(() -> !activity.completed.isEmpty(), 10000));
		assertEquals(TaskResult.Status.FINISHED, activity.completed.get(0).getStatus());
		assertEquals("t", activity.completed.get(0).getTaskId());
		assertEquals(1, activity.completed.size());
		// A count still at 1 means the duplicate's step never started.
		assertEquals(1, duplicate.started.getCount());
		// The last recorded progress is the step's final 1, after the earlier 0.5.
		assertEquals(1f, activity.progress.get(activity.progress.size() - 1), 0f);
		assertFalse(activity.offMainThread);
	}

	/** A step that throws ends only its own task: a later task still reaches the callback. */
	@Test
	public void failingStepDoesNotStopLaterResults() throws Exception {
		CountDownLatch thrown = new CountDownLatch(1);
		activity.worker.addTask(new ComplexTask("f", new BaseProgressRunnable() {
			@Override
			public void run() {
				thrown.countDown();
				throw new IllegalStateException("step failed");
			}
		}));
		assertTrue(thrown.await(10, TimeUnit.SECONDS));
		// Pumps the main looper for 200 ms with a condition that never holds, so the failed task
		// is handled before the next task is added.
		AndroidHost.runUntil(() -> false, 200);
		Step next = new Step();
		// Released before it is added, so this step runs straight through.
		next.release.countDown();
		activity.worker.addTask(new ComplexTask("n", next));

		assertTrue(AndroidHost.runUntil(() -> !activity.completed.isEmpty(), 10000));
		// Because n is first in completed, the failed task f delivered no result before it.
		assertEquals("n", activity.completed.get(0).getTaskId());
	}

	/** Cancelling interrupts the running step and delivers no completion for it. */
	@Test
	public void cancelTaskInterruptsRunningStep() throws Exception {
		Step step = new Step();
		activity.worker.addTask(new ComplexTask("c", step));
		assertTrue(step.started.await(10, TimeUnit.SECONDS));
		// Cancelled while the step is blocked in await, so the interrupt ends the wait with
		// InterruptedException.
		activity.worker.cancelTask("c");
		Step other = new Step();
		other.release.countDown();
		// A second task shows the worker keeps running after a cancel and gives the test a
		// completion to wait for.
		activity.worker.addTask(new ComplexTask("d", other));

		// Waits until both the other task's completion and the interrupt have been observed.
		assertTrue(AndroidHost.runUntil(() -> !activity.completed.isEmpty() && step.interrupted.get(), 10000));
		// Exactly one result, and it is d, so the cancelled task reported none.
		assertEquals(1, activity.completed.size());
		assertEquals("d", activity.completed.get(0).getTaskId());
	}
}
