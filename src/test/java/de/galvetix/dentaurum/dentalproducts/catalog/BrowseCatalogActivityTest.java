/*
 * Exercises the catalog browsing screen against the downloaded sample issue: rendering in portrait
 * and landscape, page turns, the table of contents, toolbar actions, link and video overlays, and
 * inline search on tablets. setUp serves and downloads issue1 for every test. Each test builds or
 * opens BrowseCatalogActivity and keeps its controller in the field so that tearDown can destroy
 * it. Page content is checked by sampling pixels of the rendered bitmap against the fixed colours.
 * Touches are placed by converting PDF points through the page view's image matrix.
 */
package de.galvetix.dentaurum.dentalproducts.catalog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import apphost.AndroidHost;
import de.galvetix.dentaurum.dentalproducts.BookmarksActivity;
import de.galvetix.dentaurum.dentalproducts.InfoActivity;
import de.galvetix.dentaurum.dentalproducts.SampleCatalog;
import de.galvetix.dentaurum.dentalproducts.SearchActivity_;
import de.galvetix.dentaurum.dentalproducts.VideoActivity;
import de.galvetix.dentaurum.dentalproducts.WebViewActivity;
import de.galvetix.dentaurum.dentalproducts.db.Configuration;
import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueMeta;
import de.galvetix.dentaurum.dentalproducts.db.entity.TableOfContentsEntry;
import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;
import de.galvetix.pdfview.common.ThumnailsMode;
import de.galvetix.pdfview.ui.PdfView;
import de.galvetix.pdfview.ui.pdf.PdfViewPager;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseCatalogActivityTest {

	/**
	 * The expected colours as 0xRRGGBB: the tests expect the first page red, the second green and
	 * the third blue.
	 */
	private static final int RED = 0xcc2121, GREEN = 0x219933, BLUE = 0x2144cc;

	private SampleCatalog catalog;
	private IssueMeta issueMeta;
	private ActivityController<BrowseCatalogActivity> controller;

	@Before
	public void setUp() throws Exception {
		catalog = SampleCatalog.serve();
		issueMeta = catalog.download();
	}

	@After
	public void tearDown() {
		// The controller is null when a test builds and destroys its own activity, as
		// missingPdfClosesCatalog does.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		catalog.stop();
	}

	/** Portrait: title, catalog name for 2 s, single page rendered, thumbnails below, toolbar. */
	@Test
	public void showsCatalogInPortrait() {
		// The time is taken before create, so the later check covers the whole time the name is
		// shown.
		long start = System.currentTimeMillis();
		// Only create runs here, so the catalog name can be checked before the later lifecycle
		// steps.
		controller = Robolectric.buildActivity(BrowseCatalogActivity.class, SampleCatalog.showIntent()).create();
		BrowseCatalogActivity activity = controller.get();
		TextView name = (TextView) activity.findViewById(R.id.catalog_name);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("Sample catalog spring", name.getText().toString());
		// postCreate gets null, meaning no saved state.
		controller.start().postCreate(null).resume().visible();
		PdfView pdfView = (PdfView) activity.findViewById(R.id.pdf_view);
		SampleCatalog.awaitRenderedPage(pdfView);

		assertEquals("Sample catalog spring", activity.getSupportActionBar().getTitle());
		assertFalse(pdfView.isDoublePageModeEnabled());
		assertEquals(ThumnailsMode.BELOW, pdfView.getThumbnailsMode());
		assertEquals(View.VISIBLE, pdfView.findViewById(R.id.thumbnails).getVisibility());
		// Samples the first page at 10 % of its width and height.
		assertColor(RED, pageBitmap(pdfView), 0.1, 0.1);

		RoboMenu menu = menu(activity);
		assertNotNull(menu.findMenuItem("Contents"));
		// In portrait there is no Pages item and the Space item is hidden.
		assertNull(menu.findMenuItem("Pages"));
		assertFalse(menu.findMenuItem("Space").isVisible());
		assertNotNull(menu.findMenuItem("Website").getIcon());
		assertNotNull(menu.findMenuItem("Bookmarks"));
		assertNotNull(menu.findMenuItem("Info"));
		assertNotNull(menu.findMenuItem("Search"));

		assertTrue(AndroidHost.runUntil(() -> name.getVisibility() == View.GONE, 10000));
		// At least 2000 ms must have passed from before create until the name is gone.
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}

	/** Landscape: double pages with their label, thumbnail overlay first, toggled by Pages. */
	@Test
	@Config(qualifiers = "land")
	public void showsDoublePagesInLandscape() {
		// The land qualifier makes the screen use double pages and the overlay thumbnail mode.
		controller = SampleCatalog.openCatalog();
		BrowseCatalogActivity activity = controller.get();
		PdfView pdfView = (PdfView) activity.findViewById(R.id.pdf_view);
		assertTrue(pdfView.isDoublePageModeEnabled());
		assertEquals(ThumnailsMode.OVERLAY, pdfView.getThumbnailsMode());
		RoboMenuItem pages = menu(activity).findMenuItem("Pages");
		// Pages toggles the thumbnails between HIDDEN and OVERLAY.
		pages.click();
		assertEquals(ThumnailsMode.HIDDEN, pdfView.getThumbnailsMode());
		pages.click();
		assertEquals(ThumnailsMode.OVERLAY, pdfView.getThumbnailsMode());

		// One swipe in double mode moves to the spread of pages 2 and 3. The label reads "2 - 3",
		// x 0.05 lies on the left page (green) and x 0.55 on the right page (blue).
		swipe(pdfView);
		SampleCatalog.awaitRenderedPage(pdfView);
		assertEquals("2 - 3", ((TextView) activity.findViewById(R.id.page_number)).getText().toString());
		Bitmap spread = pageBitmap(pdfView);
		assertColor(GREEN, spread, 0.05, 0.1);
		assertColor(BLUE, spread, 0.55, 0.1);
	}

	/** A swipe and a thumbnail click each make their page current and render it. */
	@Test
	public void turnsPagesAndJumpsByThumbnail() {
		controller = SampleCatalog.openCatalog();
		PdfView pdfView = (PdfView) controller.get().findViewById(R.id.pdf_view);
		swipe(pdfView);
		SampleCatalog.awaitRenderedPage(pdfView);
		// getCurrentPage counts from 0, so 1 is the second, green page.
		assertEquals(1, pdfView.getCurrentPage());
		assertColor(GREEN, pageBitmap(pdfView), 0.1, 0.1);

		Gallery gallery = (Gallery) pdfView.findViewById(R.id.thumbnails);
		// Adapter position 2 is turned into a child index by subtracting the first visible
		// position; with the first visible position at 0 that is child 2.
		gallery.performItemClick(gallery.getChildAt(2 - gallery.getFirstVisiblePosition()), 2, 2);
		SampleCatalog.awaitRenderedPage(pdfView);
		assertEquals(2, pdfView.getCurrentPage());
		// Page index 2 is the third, blue page.
		assertColor(BLUE, pageBitmap(pdfView), 0.1, 0.1);
	}

	/**
	 * Contents lists chapters and subsections, a subsection with its own as a nested list of
	 * them; a tap shows that page and hides the table.
	 */
	@Test
	public void tableOfContentsOpensPage() {
		controller = SampleCatalog.openCatalog();
		BrowseCatalogActivity activity = controller.get();
		menu(activity).findMenuItem("Contents").click();
		idle();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.elvContent);
		assertTrue(list.isShown());
		// Row 1 is a chapter whose subsection has its own entries; expanding it puts a nested
		// ExpandableListView with one group, "Mixing", at row 2.
		list.getChildAt(1).findViewById(R.id.expand_button).performClick();
		idle();
		ExpandableListView nested = (ExpandableListView) list.getChildAt(2);
		assertEquals(1, nested.getExpandableListAdapter().getGroupCount());
		assertEquals("Mixing", ((TableOfContentsEntry) nested.getExpandableListAdapter().getGroup(0)).title);

		// Expanding row 0 inserts its subsection "Getting started" at row 1 and pushes "Products"
		// from row 1 to row 2.
		list.getChildAt(0).findViewById(R.id.expand_button).performClick();
		idle();
		assertEquals("Introduction", title(list.getChildAt(0)));
		assertEquals("Products", title(list.getChildAt(2)));
		View section = list.getChildAt(1);
		assertEquals("Getting started", title(section));
		// The row shows the page as "2", counted from 1, and tapping it below makes page index 1
		// current.
		assertEquals("2", ((TextView) section.findViewById(R.id.page_number_text)).getText().toString());

		section.performClick();
		idle();
		assertEquals(1, ((PdfView) activity.findViewById(R.id.pdf_view)).getCurrentPage());
		assertFalse(list.isShown());
	}

	/** A catalog whose PDF cannot be opened closes. */
	@Test
	public void missingPdfClosesCatalog() {
		// Deletes the PDF from the unzipped issue; the assert makes sure the file existed.
		assertTrue(new File(Configuration.getInstance().getIssueUnzipPath(issueMeta), "sample.pdf").delete());
		ActivityController<BrowseCatalogActivity> closed = Robolectric
				.buildActivity(BrowseCatalogActivity.class, SampleCatalog.showIntent()).create();
		// create alone is enough, because the activity finishes while it is being created.
		assertTrue(closed.get().isFinishing());
		// This controller is not in the field, so it is destroyed here.
		closed.destroy();
	}

	/** Website, Info, Search (with its result) and Bookmarks start their screens. */
	@Test
	public void toolbarButtonsStartTheirScreens() {
		controller = SampleCatalog.openCatalog();
		BrowseCatalogActivity activity = controller.get();
		ShadowActivity shadow = shadowOf(activity);
		RoboMenu menu = menu(activity);

		menu.findMenuItem("Website").click();
		// Started intents are read in the order the clicks started them, one read per click.
		Intent web = shadow.getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.example.com/", web.getStringExtra(Constants.Extras.WEB_LINK));
		assertEquals("Web link", web.getStringExtra(Constants.Extras.TITLE));

		menu.findMenuItem("Info").click();
		assertEquals(InfoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		menu.findMenuItem("Search").click();
		Intent search = shadow.getNextStartedActivityForResult().intent;
		assertEquals(SearchActivity_.class.getName(), search.getComponent().getClassName());
		// Simulates Search returning page 2, which the activity must jump to.
		shadow.receiveResult(search, Activity.RESULT_OK, new Intent().putExtra(Constants.Extras.PAGE_NUMBER, 2));
		assertEquals(2, ((PdfView) activity.findViewById(R.id.pdf_view)).getCurrentPage());

		menu.findMenuItem("Bookmarks").click();
		Intent bookmarks = shadow.getNextStartedActivityForResult().intent;
		assertEquals(BookmarksActivity.class.getName(), bookmarks.getComponent().getClassName());
		// The bookmarks intent carries the current page 2 set by the search result just above, so
		// the order of these steps matters.
		assertEquals(2, bookmarks.getIntExtra(Constants.Extras.PAGE_NUMBER, -1));
		assertEquals("Sample catalog spring", ((Issue) bookmarks.getSerializableExtra(Constants.Extras.ISSUE)).title);
	}

	/** A tap beside the link highlights the overlays in the issue's colour for a while; a tap on the link opens the web screen. */
	@Test
	public void tapsOnLinkPage() {
		controller = SampleCatalog.openCatalog();
		BrowseCatalogActivity activity = controller.get();
		ImageViewTouch page = currentPage(activity);
		// PDF point (150, 100) lies beside the link. The tap wraps the page in a LayerDrawable
		// with the page bitmap and a GradientDrawable box on top.
		tap(page, 150, 100);
		LayerDrawable highlighted = (LayerDrawable) page.getDrawable();
		assertEquals(2, highlighted.getNumberOfLayers());
		GradientDrawable box = (GradientDrawable) highlighted.getDrawable(1);
		assertEquals(Color.parseColor("#66336699"), box.getColor().getDefaultColor());
		// After a while the layers are removed and the page shows its bottom layer again.
		assertTrue("overlays hidden", AndroidHost.runUntil(() -> !(page.getDrawable() instanceof LayerDrawable), 10000));
		assertEquals(highlighted.getDrawable(0), page.getDrawable());

		// PDF point (150, 300) lies on the link of the first page.
		tap(page, 150, 300);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("https://www.example.com/catalog/products/page1.html",
				started.getStringExtra(Constants.Extras.WEB_LINK));
	}

	/** The video page gets its button drawn, and a tap on it plays the overlay's video. */
	@Test
	public void playsVideoFromButton() {
		controller = SampleCatalog.openCatalog();
		BrowseCatalogActivity activity = controller.get();
		((AdapterView<?>) activity.findViewById(R.id.thumbnails)).performItemClick(null, 1, 1);
		SampleCatalog.awaitRenderedPage((PdfView) activity.findViewById(R.id.pdf_view));
		ImageViewTouch page = currentPage(activity);
		// The page bitmap and the drawn video button make two layers.
		assertEquals(2, ((LayerDrawable) page.getDrawable()).getNumberOfLayers());

		tap(page, 140, 290);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
		String path = started.getStringExtra(Constants.Extras.VIDEO_PATH);
		// The path is passed as the assert message, so a failure shows which path came through.
		assertTrue(path, path.endsWith("res/videos/v1.mp4") && new File(path).isFile());
	}

	/** On a tablet the search item searches inline in this issue; a tap on a suggestion shows its page. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletSearchShowsSuggestedPage() throws Exception {
		// issue2 is downloaded so that the suggestion counts can show its pages are left out.
		catalog.download("issue2");
		controller = SampleCatalog.openCatalog();
		BrowseCatalogActivity activity = controller.get();
		Menu menu = new MenuWrapper(new RoboMenu(activity));
		activity.onCreateOptionsMenu(menu);
		// On xlarge screens the last menu item carries the SearchView as its action view.
		SearchView searchView = (SearchView) menu.getItem(menu.size() - 1).getActionView();
		CursorAdapter suggestions = searchView.getSuggestionsAdapter();
		searchView.setQuery("ch", false);
		assertTrue("this issue's pages", AndroidHost.runUntil(() -> suggestions.getCount() == 1, 10000));
		searchView.setQuery("charlie", false);
		assertTrue("suggestions", AndroidHost.runUntil(() -> suggestions.getCount() == 1, 10000));

		// getView with a FrameLayout parent inflates and binds the row at cursor position 0.
		View row = suggestions.getView(0, null, new FrameLayout(activity));
		// The label shows page "3", counted from 1, while the click below makes page index 2
		// current.
		assertEquals(activity.getString(R.string.label_search_page_number, "3"),
				((TextView) row.findViewById(R.id.page_number_text)).getText().toString());
		row.performClick();
		assertEquals(2, ((PdfView) activity.findViewById(R.id.pdf_view)).getCurrentPage());
	}

	/** Swipes one page on: a drag over the pager's width, then the release. */
	private static void swipe(PdfView pdfView) {
		ViewPager pager = (ViewPager) pdfView.findViewById(R.id.pager);
		// A fake drag by the pager's negative width moves one page forward, and endFakeDrag lets
		// the pager settle on it.
		pager.beginFakeDrag();
		pager.fakeDragBy(-pager.getWidth());
		pager.endFakeDrag();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static RoboMenu menu(BrowseCatalogActivity activity) {
		// A fresh menu is built on every call, so its items match the current configuration, such
		// as orientation.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(new MenuWrapper(menu));
		return menu;
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.page_title_text)).getText().toString();
	}

	/** The current page's bitmap, also under the video button layer (getCurrentPageBitmap fails there). */
	private static Bitmap pageBitmap(PdfView pdfView) {
		PdfViewPager pager = (PdfViewPager) pdfView.findViewById(R.id.pager);
		Drawable drawable = ((ImageView) pager.getCurrentView()).getDrawable();
		// With the video button drawn, the drawable is a LayerDrawable, and the page is the layer
		// with id bitmap_id.
		if (drawable instanceof LayerDrawable) {
			drawable = ((LayerDrawable) drawable).findDrawableByLayerId(R.id.bitmap_id);
		}
		return ((IBitmapDrawable) drawable).getBitmap();
	}

	/** Asserts the colour at a point given as fractions of the bitmap's size, within RGB 565 precision. */
	private static void assertColor(int rgb, Bitmap bitmap, double x, double y) {
		// The fractions are scaled and truncated; on a bitmap 1000 px wide, x 0.55 gives column
		// 550.
		int pixel = bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y));
		// Shifts 0, 8 and 16 compare the blue, green and red bytes. The delta of 8 covers RGB 565,
		// which drops 3 low bits of red and blue. For RED at shift 16 the expected byte is 0xcc,
		// so 0xc4 to 0xd4 passes.
		for (int shift = 0; shift <= 16; shift += 8) {
			assertEquals(Integer.toHexString(pixel), rgb >> shift & 0xff, pixel >> shift & 0xff, 8);
		}
	}

	private static ImageViewTouch currentPage(BrowseCatalogActivity activity) {
		return (ImageViewTouch) ((PdfViewPager) activity.findViewById(R.id.pager)).getCurrentView();
	}

	/** Puts a finger down and up on the page view at a PDF point of the 300 pt wide page. */
	private static void tap(ImageViewTouch page, float x, float y) {
		float[] m = new float[9];
		page.getImageMatrix().getValues(m);
		// The scale turns PDF points into bitmap pixels: with an intrinsic width of 600, each
		// point is 2 px.
		float scale = page.getDrawable().getIntrinsicWidth() / 300f;
		// Values 0 and 4 of the matrix are the x and y scale and values 2 and 5 the translation.
		// For example, x 150 becomes 300 bitmap px, then 300 * m[0] + m[2] in view coordinates.
		float viewX = x * scale * m[0] + m[2];
		float viewY = y * scale * m[4] + m[5];
		long time = SystemClock.uptimeMillis();
		// Down and up at the same spot, 50 ms apart, with the same down time, make a tap rather
		// than a drag or a long press.
		page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, viewX, viewY, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, viewX, viewY, 0));
	}
}
