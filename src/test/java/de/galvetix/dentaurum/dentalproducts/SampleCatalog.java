/*
 * Shared test fixture. The constructor starts a CatalogServer over stubs/catalog and points the
 * catalog.contents.url system property at its contents.plist. download runs the update-contents
 * task and then the download task for one issue, both on the calling thread. openCatalog and
 * awaitRenderedPage open the first issue and wait until a page is fully rendered. Callers must go
 * through serve, download and then openCatalog, because the browse screen opens files that the
 * download put in place. They must call stop at the end, which also clears the property.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import apphost.AndroidHost;
import by.alretia.android.common.worker.TaskResult;
import catalogserver.CatalogServer;
import de.galvetix.dentaurum.dentalproducts.catalog.BrowseCatalogActivity;
import de.galvetix.dentaurum.dentalproducts.db.Configuration;
import de.galvetix.dentaurum.dentalproducts.db.DatabaseHelper;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueMeta;
import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;
import de.galvetix.pdfview.R;
import de.galvetix.pdfview.common.ImageQuality;
import de.galvetix.pdfview.ui.PdfView;
import de.galvetix.pdfview.ui.pdf.PdfViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Test fixture: the sample catalog behind the catalog server stand-in, with the contents URL
 * pointed at it, and the download of its first issue as the kiosk queues it.
 */
public final class SampleCatalog {

	/**
	 * The external id of the first sample issue, used by download() and by showIntent.
	 */
	public static final String ISSUE = "issue1";

	private final CatalogServer server;

	private SampleCatalog(String password) throws Exception {
		// The login always comes from the configuration and only the password varies, so
		// serveWithPassword can give a server that rejects the app's credentials.
		server = new CatalogServer(new File("stubs/catalog"), Configuration.getInstance().getHttpAuthLogin(), password);
		// The value start(0) returns is used as the base that contents.plist is appended to.
		System.setProperty("catalog.contents.url", server.start(0) + "/contents.plist");
	}

	/** Serves the sample with the app's own credentials. */
	public static SampleCatalog serve() throws Exception {
		return new SampleCatalog(Configuration.getInstance().getHttpAuthPassword());
	}

	/** Serves the sample to another password than the app sends. */
	public static SampleCatalog serveWithPassword(String password) throws Exception {
		return new SampleCatalog(password);
	}

	public String getBaseUrl() {
		return server.getBaseUrl();
	}

	public void stop() {
		server.stop();
		System.clearProperty("catalog.contents.url");
	}

	/**
	 * Runs the contents task and the download of the first issue, the tasks the kiosk queues, on
	 * this thread, and returns the issue's stored entry.
	 */
	public IssueMeta download() throws Exception {
		return download(ISSUE);
	}

	/** The same for the issue with the given id. */
	public IssueMeta download(String issueId) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The contents task must finish first, because it stores the IssueMeta rows that
		// findByExtId looks up; asserting FINISHED makes a failed task show up here rather than
		// later.
		assertEquals(TaskResult.Status.FINISHED, TaskFactory.createUpdateContentsTask(context).call().getStatus());
		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			IssueMeta issueMeta = helper.getIssueMetaDao().findByExtId(issueId);
			assertEquals(TaskResult.Status.FINISHED,
					TaskFactory.createDownloadIssueTask(context, issueMeta).call().getStatus());
			return issueMeta;
		} finally {
			// The release sits in finally so it balances getHelper even when an assert throws.
			OpenHelperManager.releaseHelper();
		}
	}

	/** The intent the kiosk's show button starts for the first issue. */
	public static Intent showIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), BrowseCatalogActivity.class)
				.putExtra(Constants.Extras.ISSUE_META_EXTERNAL_ID, ISSUE);
	}

	/** Opens the downloaded first issue as the kiosk's show button does, and waits for its page. */
	public static ActivityController<BrowseCatalogActivity> openCatalog() {
		ActivityController<BrowseCatalogActivity> controller = Robolectric
				.buildActivity(BrowseCatalogActivity.class, showIntent()).setup();
		PdfView pdfView = (PdfView) controller.get().findViewById(R.id.pdf_view);
		awaitRenderedPage(pdfView);
		return controller;
	}

	/** Waits until the pager's current page shows its rendered bitmap, not only its thumbnail. */
	public static void awaitRenderedPage(PdfView pdfView) {
		final PdfViewPager pager = (PdfViewPager) pdfView.findViewById(R.id.pager);
		assertTrue("page rendered", AndroidHost.runUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				// A pager child is the current page when its tag equals the current item index;
				// the boxed Integer is compared with equals, so the value is compared and not the
				// identity.
				android.view.View page = pager.getChildAt(i);
				if (Integer.valueOf(pager.getCurrentItem()).equals(page.getTag())
						&& page.getTag(R.id.image_quality) == ImageQuality.NORMAL) {
					return true;
				}
			}
			return false;
		}, 20000));
	}
}
