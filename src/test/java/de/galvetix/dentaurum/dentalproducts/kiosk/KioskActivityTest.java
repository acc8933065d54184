/*
 * Drives KioskActivity under Robolectric against a sample catalog set up by SampleCatalog. The
 * tests check that the contents list is fetched and merged into the database, that a refused login
 * keeps the stored rows, that a database upgrade rebuilds the tables, and that downloading,
 * showing and cancelling an issue go through the worker service. Each test assigns catalog, may
 * seed rows through store, then calls start. WatchedWorkerService wraps the activity's worker
 * callback to record every completed task and whether the issue row showed determinate progress,
 * and the tests wait on these records through AndroidHost.runUntil.
 */
package de.galvetix.dentaurum.dentalproducts.kiosk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import apphost.AndroidHost;
import by.alretia.android.common.worker.BaseProgressRunnable;
import by.alretia.android.common.worker.ComplexTask;
import by.alretia.android.common.worker.ProgressTracker;
import by.alretia.android.common.worker.TaskResult;
import by.alretia.android.common.worker.WorkerCallback;
import by.alretia.android.common.worker.WorkerService;
import de.galvetix.dentaurum.dentalproducts.SampleCatalog;
import de.galvetix.dentaurum.dentalproducts.catalog.BrowseCatalogActivity;
import de.galvetix.dentaurum.dentalproducts.db.DatabaseHelper;
import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueMeta;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

	/**
	 * Each test assigns it before anything else, because tearDown stops it unconditionally.
	 */
	private SampleCatalog catalog;
	private WorkerService service;
	private ActivityController<KioskActivity> controller;
	private KioskActivity kiosk;
	private ListView list;
	/**
	 * These are aliases of the service's static lists, so the test reads what the callback
	 * records; being static they outlive one test, which is why start clears them.
	 */
	private final List<Object> completedIds = WatchedWorkerService.completedIds;
	private final List<TaskResult.Status> completed = WatchedWorkerService.completed;

	/** The worker as the app gets it, noting what reaches the kiosk's callback. */
	public static class WatchedWorkerService extends WorkerService {
		/**
		 * Each completed task appends once here, in completion order, so the two lists stay
		 * index-aligned.
		 */
		private static final List<Object> completedIds = new ArrayList<Object>();
		private static final List<TaskResult.Status> completed = new ArrayList<TaskResult.Status>();
		/**
		 * Becomes true once any progress update finds the issue row visible with a determinate
		 * progress bar; start resets it.
		 */
		private static boolean progressShown;
		private WorkerCallback watcher;

		@Override
		public void setWorkerCallback(final WorkerCallback callback) {
			// A null callback is passed on as null rather than wrapped, so clearing the callback
			// still reaches the base service.
			watcher = callback == null ? null : new WorkerCallback() {
				@Override
				public void taskProgressUpdated(ProgressTracker progressTracker) {
					// The activity's callback runs first so the row has already been updated when
					// it is inspected.
					callback.taskProgressUpdated(progressTracker);
					// Assumes the callback is the KioskActivity itself; any other callback would
					// fail this cast.
					ListView list = (ListView) ((KioskActivity) callback).findViewById(R.id.lvItemsList);
					// The row is found by its tag, the issue's external id, and is null while no
					// such row is on screen.
					View row = list.findViewWithTag(SampleCatalog.ISSUE);
					// It is OR-assigned, so one determinate update is enough and later updates
					// cannot clear it.
					progressShown |= row != null && row.getVisibility() == View.VISIBLE
							&& !((ProgressBar) row.findViewById(R.id.pbItemProgressBar)).isIndeterminate();
				}

				@Override
				public void taskCompleted(TaskResult result) {
					// Recording only after the activity's callback means a test that sees the
					// entry also sees the activity's reaction to it.
					callback.taskCompleted(result);
					completedIds.add(result.getTaskId());
					completed.add(result.getStatus());
				}
			};
			super.setWorkerCallback(watcher);
		}
	}

	@After
	public void tearDown() {
		// The activity is destroyed before its service, and the catalog server stops last.
		controller.pause().stop().destroy();
		service.onDestroy();
		catalog.stop();
	}

	/** On resume the contents list is fetched and merged, and the rows show it. */
	@Test
	public void listsCatalogsFromContentsList() throws Exception {
		catalog = SampleCatalog.serve();
		store("gone", "Vanished issue");
		start();
		// The contents task is the only task so far, so one completion means the list fetch has
		// ended.
		assertTrue(AndroidHost.runUntil(() -> completed.size() == 1, 10000));
		assertEquals(2, list.getAdapter().getCount());
		// The seeded issue that the contents list lacks has been deleted from the database, not
		// just left out of the list.
		assertNull(helper().getIssueMetaDao().findByExtId("gone"));
		OpenHelperManager.releaseHelper();
		View row = list.getChildAt(0);
		assertEquals("Spring issue", text(row, R.id.tvItemTextHeader));
		assertEquals(kiosk.getString(R.string.label_ac_main_date_of_publication, "01.03.2026"),
				text(row, R.id.tvItemTextPublishedDate));
		assertEquals("Sample catalog with three pages", text(row, R.id.tvItemText));
		// The issue is not downloaded yet, so the button offers loading and the download area
		// stays hidden.
		assertEquals(kiosk.getString(R.string.load_catalog), text(row, R.id.btnDownloadCatalog));
		assertEquals(View.GONE, row.findViewById(R.id.llDownloadLayout).getVisibility());
		assertEquals("Autumn issue", text(list.getChildAt(1), R.id.tvItemTextHeader));
		final ImageView cover = (ImageView) row.findViewById(R.id.ivItemImage);
		// Covers load asynchronously after the rows appear, hence a separate wait.
		assertTrue("cover loaded with the server's login", AndroidHost.runUntil(() -> cover.getDrawable() != null, 10000));
	}

	/** A raised database version drops the stored rows and builds every table again. */
	@Test
	public void upgradeRebuildsTables() throws Exception {
		catalog = SampleCatalog.serve();
		catalog.download();
		DatabaseHelper helper = helper();
		helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 1, 2);
		assertEquals(0, helper.getIssueMetaDao().countOf());
		assertEquals(0, helper.getIssueDao().countOf());
		OpenHelperManager.releaseHelper();
		// Starting the app on the rebuilt tables still lists both served issues, so the recreated
		// schema is usable.
		start();
		assertTrue(AndroidHost.runUntil(() -> completed.size() == 1, 10000));
		assertEquals(2, list.getAdapter().getCount());
	}

	/** A wrong password: the contents task ends in ERROR and the list stays as stored. */
	@Test
	public void keepsStoredListWhenServerRefusesLogin() throws Exception {
		// The server expects a password the app does not send, so it answers 401 and the contents
		// task ends in ERROR.
		catalog = SampleCatalog.serveWithPassword("wrong");
		store("stored", "Stored issue");
		start();
		assertTrue(AndroidHost.runUntil(() -> completed.size() == 1, 10000));
		assertEquals(TaskResult.Status.ERROR, completed.get(0));
		// Only the seeded row remains: the failed fetch neither added nor deleted issues.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Stored issue", text(list.getChildAt(0), R.id.tvItemTextHeader));
	}

	/** Load shows the progress row, stores the issue, and the row turns to show. */
	@Test
	public void downloadsCatalogAndShowsIt() throws Exception {
		catalog = SampleCatalog.serve();
		start();
		assertTrue(AndroidHost.runUntil(() -> completed.size() == 1, 10000));
		// Load queues the issue download with the issue's external id as its task id, which is the
		// id the wait below looks for.
		list.getChildAt(0).findViewById(R.id.btnDownloadCatalog).performClick();
		assertTrue(AndroidHost.runUntil(() -> completedIds.contains(SampleCatalog.ISSUE), 20000));
		assertTrue("progress shown in the row", WatchedWorkerService.progressShown);
		DatabaseHelper helper = helper();
		// The state turns IS_FULL, and the stored issue has 3 pages, 2 overlays, 5
		// table-of-contents entries of which 2 hang directly off the issue, and 5 toolbar buttons.
		assertEquals(IssueState.IS_FULL, helper.getIssueMetaDao().findByExtId(SampleCatalog.ISSUE).getState());
		Issue issue = helper.getIssueDao().findByExternalId(SampleCatalog.ISSUE);
		assertEquals("Sample catalog spring", issue.title);
		assertEquals(3, issue.getPages().size());
		assertEquals(2, helper.getOverlayDao().countOf());
		assertEquals(2, issue.getTableOfContents().size());
		assertEquals(5, helper.getTableOfContentsEntryDao().countOf());
		assertEquals(5, helper.getToolbarButtonDao().countOf());
		OpenHelperManager.releaseHelper();

		// The same button now reads show and opens the catalog instead of loading it.
		Button show = (Button) list.getChildAt(0).findViewById(R.id.btnDownloadCatalog);
		assertEquals(kiosk.getString(R.string.show_catalog), show.getText().toString());
		show.performClick();
		// Robolectric records started activities instead of launching them; the intent must name
		// BrowseCatalogActivity and carry the issue's external id.
		Intent intent = shadowOf(kiosk).getNextStartedActivity();
		assertEquals(BrowseCatalogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(SampleCatalog.ISSUE, intent.getStringExtra(Constants.Extras.ISSUE_META_EXTERNAL_ID));
	}

	/** Cancel asks first, then the queued download is dropped and the row returns to load. */
	@Test
	public void cancelsDownloadAfterConfirm() throws Exception {
		catalog = SampleCatalog.serve();
		start();
		assertTrue(AndroidHost.runUntil(() -> completed.size() == 1, 10000));
		// Both worker threads busy, so the download waits in the queue.
		final CountDownLatch release = new CountDownLatch(1);
		// One latch holds both blockers, so a single countDown frees both threads.
		service.addTask(new ComplexTask("busy1", new Blocker(release)));
		service.addTask(new ComplexTask("busy2", new Blocker(release)));
		list.getChildAt(0).findViewById(R.id.btnDownloadCatalog).performClick();
		// A true condition with a zero timeout idles the main looper once and returns, so the
		// click's posted work runs before cancel is pressed.
		AndroidHost.runUntil(() -> true, 0);
		list.getChildAt(0).findViewById(R.id.btnCancel).performClick();
		// Cancel only opens a confirmation dialog; nothing is dropped until its positive button is
		// clicked.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AndroidHost.runUntil(() -> true, 0);

		View row = list.getChildAt(0);
		assertEquals(View.GONE, row.findViewById(R.id.llDownloadLayout).getVisibility());
		assertEquals(kiosk.getString(R.string.load_catalog), text(row, R.id.btnDownloadCatalog));
		// The blockers are freed only after the cancel, so the download never reached a worker
		// thread.
		release.countDown();
		// Three completions are expected: the contents task and the two blockers; the dropped
		// download adds none.
		assertTrue(AndroidHost.runUntil(() -> completed.size() == 3, 10000));
		// Keeps pumping for about 500 ms, so a late completion of the download would show up as a
		// fourth entry.
		AndroidHost.runUntil(() -> false, 500);
		assertEquals(3, completed.size());
		assertEquals(IssueState.IS_NONE, helper().getIssueMetaDao().findByExtId(SampleCatalog.ISSUE).getState());
		assertEquals(0, helper().getIssueDao().countOf());
		// Two releases are needed, one for each helper() call above.
		OpenHelperManager.releaseHelper();
		OpenHelperManager.releaseHelper();
	}

	/**
	 * The watched service is bound before the activity is built, so the activity's own bind gets
	 * this service; setup drives the activity through resume, which starts the contents fetch.
	 */
	private void start() {
		completedIds.clear();
		completed.clear();
		WatchedWorkerService.progressShown = false;
		service = AndroidHost.bindWorkerService(WatchedWorkerService.class);
		controller = Robolectric.buildActivity(KioskActivity.class).setup();
		kiosk = controller.get();
		list = (ListView) kiosk.findViewById(R.id.lvItemsList);
	}

	/**
	 * Each call adds a use of ORMLite's shared helper, and every caller pairs it with
	 * OpenHelperManager.releaseHelper.
	 */
	private static DatabaseHelper helper() {
		return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
	}

	/**
	 * Seeds an issue that is listed but not downloaded (IS_NONE) before the app starts, and
	 * releases the helper before returning.
	 */
	private static void store(String id, String title) throws Exception {
		IssueMeta issueMeta = new IssueMeta();
		issueMeta.setExternalId(id);
		issueMeta.setTitle(title);
		issueMeta.setDateOfPublication(new Date());
		issueMeta.setState(IssueState.IS_NONE);
		helper().getIssueMetaDao().create(issueMeta);
		OpenHelperManager.releaseHelper();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A step that holds its worker thread until released. */
	private static class Blocker extends BaseProgressRunnable {
		private final CountDownLatch release;

		Blocker(CountDownLatch release) {
			this.release = release;
		}

		@Override
		public void run() {
			try {
				// Blocks until the test counts the latch down; an interrupt restores the flag and
				// ends the step early.
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
