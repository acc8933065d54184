package de.galvetix.dentaurum.dentalproducts.catalog;

import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import apphost.AndroidHost;
import de.galvetix.dentaurum.dentalproducts.SampleCatalog;
import de.galvetix.pdfview.ui.PdfView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TabletSearchTest {

	private SampleCatalog catalog;
	private ActivityController<BrowseCatalogActivity> controller;

	@Before
	public void setUp() throws Exception {
		catalog = SampleCatalog.serve();
		catalog.download();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		catalog.stop();
	}

	/** On a tablet the search item searches inline; a tap on a suggestion shows its page. */
	@Test
	@Config(qualifiers = "xlarge")
	public void showsSuggestedPage() {
		controller = SampleCatalog.openCatalog();
		BrowseCatalogActivity activity = controller.get();
		Menu menu = new MenuWrapper(new RoboMenu(activity));
		activity.onCreateOptionsMenu(menu);
		SearchView searchView = null;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (activity.getString(R.string.menu_search).equals(item.getTitle().toString())) {
				searchView = (SearchView) item.getActionView();
			}
		}
		CursorAdapter suggestions = searchView.getSuggestionsAdapter();
		searchView.setQuery("charlie", false);
		assertTrue("suggestions", AndroidHost.runUntil(() -> suggestions.getCount() == 1, 10000));

		View row = suggestions.getView(0, null, new FrameLayout(activity));
		assertEquals(activity.getString(R.string.label_search_page_number, "3"),
				((TextView) row.findViewById(R.id.page_number_text)).getText().toString());
		row.performClick();
		assertEquals(2, ((PdfView) activity.findViewById(R.id.pdf_view)).getCurrentPage());
	}
}
