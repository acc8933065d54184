/*
 * Drives the bookmarks screen under Robolectric, reaching it the way a user does. setUp serves and
 * downloads the sample catalog, opens it and clicks the catalog's bookmarks action. It then builds
 * BookmarksActivity from the intent that click started, with page number 1 added. The tests act
 * through buttons, the context menu and confirm dialogs, and check both the list rows and the rows
 * PageDao holds. Each helper idles the main looper or polls, so posted work has run before the
 * next check. tearDown releases the ORMLite helper and destroys the two activities in reverse
 * order of creation before stopping the server.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import apphost.AndroidHost;
import de.galvetix.dentaurum.dentalproducts.catalog.BrowseCatalogActivity;
import de.galvetix.dentaurum.dentalproducts.db.DatabaseHelper;
import de.galvetix.dentaurum.dentalproducts.db.dao.PageDao;
import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {

	private SampleCatalog catalog;
	private ActivityController<BrowseCatalogActivity> browse;
	private ActivityController<BookmarksActivity> controller;
	private BookmarksActivity activity;
	private Issue issue;
	private PageDao pageDao;

	@Before
	public void setUp() throws Exception {
		catalog = SampleCatalog.serve();
		catalog.download();
		browse = SampleCatalog.openCatalog();
		browse.get().onBookmarksClick();
		// The list later labels this page number 1 as "Page 2", so the stored number is the
		// displayed one minus one.
		Intent intent = shadowOf(browse.get()).getNextStartedActivityForResult().intent.putExtra(Constants.Extras.PAGE_NUMBER, 1);
		// The issue comes from the started intent, so the DAO checks look at the same Issue the
		// activity was given.
		issue = (Issue) intent.getSerializableExtra(Constants.Extras.ISSUE);
		controller = Robolectric.buildActivity(BookmarksActivity.class, intent).setup();
		activity = controller.get();
		// This getHelper is balanced by the releaseHelper in tearDown, since OpenHelperManager
		// counts its users.
		pageDao = OpenHelperManager.getHelper(activity, DatabaseHelper.class).getPageDao();
	}

	@After
	public void tearDown() {
		OpenHelperManager.releaseHelper();
		controller.pause().stop().destroy();
		browse.pause().stop().destroy();
		catalog.stop();
	}

	/** Adds the current page with its TOC title, lists it with its thumbnail, filters, and returns the tapped page. */
	@Test
	public void addsListsFiltersAndReturnsBookmark() throws Exception {
		// No text is given, so the default is saved; the row shows it as "Introduction", the
		// table-of-contents title of that page.
		save(R.id.add_to_bookmarks_button, null);
		assertTrue(pageDao.isBookmark(issue, 1));
		ListView list = bookmarks(1);
		assertEquals("Page 2", ((TextView) list.getChildAt(0).findViewById(R.id.page_number_text)).getText().toString());
		assertEquals("Introduction", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
		ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.thumbnail);
		assertTrue("thumbnail loaded", AndroidHost.runUntil(() -> thumbnail.getDrawable() != null, 10000));
		// Once the current page is a bookmark, the add button is disabled.
		assertFalse(activity.findViewById(R.id.add_to_bookmarks_button).isEnabled());

		EditText filter = (EditText) activity.findViewById(R.id.search_text);
		// Each filter leaves i % 2 rows: "other" matches nothing, "intro" matches the title, "1"
		// matches nothing and "2" matches the "Page 2" label, so the filter works on the shown
		// label and not on the stored number.
		String[] typed = { "other", "intro", "1", "2" };
		for (int i = 0; i < typed.length; i++) {
			filter.setText(typed[i]);
			bookmarks(i % 2);
		}
		// Tapping the row finishes the screen with RESULT_OK and the stored page number 1.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(Constants.Extras.PAGE_NUMBER, -1));
	}

	/** Edits through the context menu, keeping the saved text; deletes after a confirm, from the edit screen and the context menu. */
	@Test
	public void editsAndDeletesBookmark() throws Exception {
		save(R.id.add_to_bookmarks_button, null);
		// The context menu's edit item opens the edit screen itself, so save gets button 0 and
		// only sets the text.
		contextMenu(bookmarks(1), R.string.menu_edit);
		save(0, "Brackets");
		assertEquals("Brackets", pageDao.findByNumber(issue, 1).text);
		assertEquals("Brackets", ((TextView) bookmarks(1).getChildAt(0).findViewById(R.id.text)).getText().toString());

		// Opening the edit screen directly by page number must show the saved text and not the
		// default title.
		activity.onEditBookmarkClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Brackets", ((EditText) activity.findViewById(R.id.text)).getText().toString());
		// Delete only takes effect after the confirm dialog's positive button, and the list then
		// drops to no rows.
		activity.findViewById(R.id.delete_button).performClick();
		confirm();
		bookmarks(0);
		assertFalse(pageDao.isBookmark(issue, 1));

		// The bookmark is added again so that the context menu's delete path can be checked on its
		// own.
		save(R.id.add_to_bookmarks_button, null);
		contextMenu(bookmarks(1), R.string.menu_delete);
		confirm();
		bookmarks(0);
		assertFalse(pageDao.isBookmark(issue, 1));
	}

	/** Opens the edit screen with the button (if any), sets the text (if given) and saves. */
	private void save(int button, String text) {
		// A button id of 0 means that the edit screen is already open.
		if (button != 0) {
			activity.findViewById(button).performClick();
		}
		// The click's view change is posted, so the looper is idled before the text field and save
		// button are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		if (text != null) {
			((EditText) activity.findViewById(R.id.text)).setText(text);
		}
		activity.findViewById(R.id.save_button).performClick();
	}

	private void contextMenu(ListView list, int title) {
		// Robolectric shows the context menu as an AlertDialog whose list items are MenuItems, so
		// the item is found by its title and not by its position.
		list.showContextMenuForChild(list.getChildAt(0));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (activity.getString(title).equals(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString())) {
				menu.getListView().performItemClick(null, i, 0);
			}
		}
		// The chosen action is posted, so the looper is idled before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void confirm() {
		// Clicks the positive button of the dialog shown most recently.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits until the bookmark list shows count rows. */
	private ListView bookmarks(int count) {
		// Both counts must match: getCount is the adapter's size and getChildCount the rows laid
		// out, so callers can rely on getChildAt(0). A null check covers a list that is not yet
		// inflated.
		assertTrue("rows: " + count, AndroidHost.runUntil(() -> {
			ListView list = (ListView) activity.findViewById(R.id.bookmarks);
			return list != null && list.getCount() == count && list.getChildCount() == count;
		}, 10000));
		return (ListView) activity.findViewById(R.id.bookmarks);
	}
}
