package de.galvetix.dentaurum.dentalproducts.catalog;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AdapterView;

import com.actionbarsherlock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import apphost.AndroidHost;
import de.galvetix.dentaurum.dentalproducts.SampleCatalog;
import de.galvetix.dentaurum.dentalproducts.VideoActivity;
import de.galvetix.dentaurum.dentalproducts.WebViewActivity;
import de.galvetix.pdfview.ui.PdfView;
import de.galvetix.pdfview.ui.pdf.PdfViewPager;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageOverlaysTest {

	private SampleCatalog catalog;
	private ActivityController<BrowseCatalogActivity> controller;

	@Before
	public void setUp() throws Exception {
		catalog = SampleCatalog.serve();
		catalog.download();
		controller = SampleCatalog.openCatalog();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		catalog.stop();
	}

	/** A tap beside the link highlights the overlays for a while; a tap on the link opens the web screen. */
	@Test
	public void tapsOnLinkPage() {
		BrowseCatalogActivity activity = controller.get();
		ImageViewTouch page = currentPage(activity);
		tap(page, 150, 100);
		LayerDrawable highlighted = (LayerDrawable) page.getDrawable();
		assertEquals(2, highlighted.getNumberOfLayers());
		assertTrue("overlays hidden", AndroidHost.runUntil(() -> !(page.getDrawable() instanceof LayerDrawable), 10000));
		assertEquals(highlighted.getDrawable(0), page.getDrawable());

		tap(page, 150, 300);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("https://www.example.com/catalog/products/page1.html",
				started.getStringExtra("de.galvetix.dentaurum.dentalproducts.Extras.WEB_LINK"));
	}

	/** The video page gets its button drawn, and a tap on it plays the overlay's video. */
	@Test
	public void playsVideoFromButton() {
		BrowseCatalogActivity activity = controller.get();
		((AdapterView<?>) activity.findViewById(R.id.thumbnails)).performItemClick(null, 1, 1);
		SampleCatalog.awaitRenderedPage((PdfView) activity.findViewById(R.id.pdf_view));
		ImageViewTouch page = currentPage(activity);
		assertEquals(2, ((LayerDrawable) page.getDrawable()).getNumberOfLayers());

		tap(page, 140, 290);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
		String path = started.getStringExtra("de.galvetix.pz.Extra.VIDEO_PATH");
		assertTrue(path, path.endsWith("res/videos/v1.mp4") && new File(path).isFile());
	}

	private static ImageViewTouch currentPage(BrowseCatalogActivity activity) {
		return (ImageViewTouch) ((PdfViewPager) activity.findViewById(R.id.pager)).getCurrentView();
	}

	/** Puts a finger down and up on the page view at a PDF point of the 300 pt wide page. */
	private static void tap(ImageViewTouch page, float x, float y) {
		float[] m = new float[9];
		page.getImageMatrix().getValues(m);
		float scale = page.getDrawable().getIntrinsicWidth() / 300f;
		float viewX = x * scale * m[0] + m[2];
		float viewY = y * scale * m[4] + m[5];
		long time = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, viewX, viewY, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, viewX, viewY, 0));
	}
}
