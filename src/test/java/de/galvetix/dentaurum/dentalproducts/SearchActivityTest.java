/*
 * Tests the search screen built from the intent the catalog's Search menu item starts. setUp
 * downloads issue2 as well as issue1 so that searchesOnlyOpenIssue can show the other issue's
 * pages are left out. It then opens issue1 and builds SearchActivity_ from the recorded intent.
 * Results arrive asynchronously, so every check polls the list.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import apphost.AndroidHost;
import de.galvetix.dentaurum.dentalproducts.catalog.BrowseCatalogActivity;
import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private SampleCatalog catalog;
	private ActivityController<BrowseCatalogActivity> browse;
	private ActivityController<SearchActivity_> controller;
	private EditText searchText;
	private ListView results;

	@Before
	public void setUp() throws Exception {
		catalog = SampleCatalog.serve();
		catalog.download("issue2");
		catalog.download();
		browse = SampleCatalog.openCatalog();
		// The options menu is built into a RoboMenu wrapped for ActionBarSherlock, so the Search
		// item can be clicked by its title.
		RoboMenu menu = new RoboMenu(browse.get());
		browse.get().onCreateOptionsMenu(new MenuWrapper(menu));
		menu.findMenuItem("Search").click();
		Intent search = shadowOf(browse.get()).getNextStartedActivityForResult().intent;
		controller = Robolectric.buildActivity(SearchActivity_.class, search).setup();
		searchText = (EditText) controller.get().findViewById(R.id.search_text);
		results = (ListView) controller.get().findViewById(R.id.search_results);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		browse.pause().stop().destroy();
		catalog.stop();
	}

	/** Typed text lists the matching page with its thumbnail; a tap returns that page. */
	@Test
	public void listsMatchingPagesAndReturnsTappedPage() {
		searchText.setText("bravo");
		// Both counts are required so that getChildAt(0) returns a laid-out row.
		assertTrue(AndroidHost.runUntil(() -> results.getCount() == 1 && results.getChildCount() == 1, 10000));
		View row = results.getChildAt(0);
		assertEquals("Page 2", ((TextView) row.findViewById(R.id.page_number_text)).getText().toString());
		ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
		assertTrue("thumbnail loaded", AndroidHost.runUntil(() -> thumbnail.getDrawable() != null, 10000));

		// Tapping the row shown as "Page 2" returns page number 1 with RESULT_OK.
		results.performItemClick(row, 0, results.getItemIdAtPosition(0));
		SearchActivity_ activity = controller.get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(1, shadowOf(activity).getResultIntent()
				.getIntExtra(Constants.Extras.PAGE_NUMBER, -1));
	}

	/** Only the open issue's pages are searched. */
	@Test
	public void searchesOnlyOpenIssue() {
		searchText.setText("l");
		// "l" is expected to match two pages of the open issue; any matches from issue2 would
		// raise the count.
		assertTrue(AndroidHost.runUntil(() -> results.getCount() == 2, 10000));
	}

	/** A search without a match lists nothing. */
	@Test
	public void noMatchListsNothing() {
		searchText.setText("zulu");
		assertTrue(AndroidHost.runUntil(() -> results.getCount() == 0, 10000));
	}
}
