/*
 * Hosts a PdfView in a bare Robolectric Activity, with the sample PDF opened by MuPdfCatalog and
 * test thumbnail sources. The tests check the gallery adapter chosen for each ThumbnailsType, the
 * page rebuild on leaving double-page mode, rendering after another view stopped, that a late
 * render is dropped once its view is rebound, and that SECTIONED rejects thumbnails without
 * sections. Rendering is asynchronous, so the tests wait with SampleCatalog.awaitRenderedPage or
 * by idling the main looper between steps.
 */
package de.galvetix.pdfview.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Gallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.ref.Reference;
import java.util.Collections;
import java.util.List;

import de.galvetix.dentaurum.dentalproducts.SampleCatalog;
import de.galvetix.pdfview.R;
import de.galvetix.pdfview.common.ImageQuality;
import de.galvetix.pdfview.pdf.MuPdfCatalog;
import de.galvetix.pdfview.pdf.PageLoader;
import de.galvetix.pdfview.thumnails.ColorsPdfThumbnails;
import de.galvetix.pdfview.thumnails.PdfThumbnails;
import de.galvetix.pdfview.thumnails.Section;
import de.galvetix.pdfview.thumnails.SectionedPdfThumbnails;
import de.galvetix.pdfview.thumnails.ThumbnailsType;
import de.galvetix.pdfview.ui.thumbnails.ColorsThumbsAdapter;
import de.galvetix.pdfview.ui.thumbnails.SectionedThumbsAdapter;
import de.galvetix.pdfview.ui.pdf.PdfViewPager;
import de.galvetix.pdfview.ui.thumbnails.ThumbsAdapter;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PdfViewTest {

	/**
	 * This folder is relative to the working directory; sample.pdf and the thumbs folder are read
	 * from it.
	 */
	private static final String ISSUE = "stubs/catalog/issue1/";

	private ActivityController<Activity> controller;
	private MuPdfCatalog pdf;

	@Before
	public void setUp() throws Exception {
		controller = Robolectric.buildActivity(Activity.class).setup();
		pdf = MuPdfCatalog.open(new File(ISSUE + "sample.pdf").getAbsolutePath());
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/**
	 * Creates a fresh view and makes it the content view, so it is attached before initialize;
	 * each call replaces the previous view.
	 */
	private PdfView show(ThumbnailsType type, PdfThumbnails thumbs) {
		PdfView pdfView = new PdfView(controller.get());
		controller.get().setContentView(pdfView);
		pdfView.initialize(pdf, type, thumbs);
		return pdfView;
	}

	/** Each thumbnails type gets its gallery adapter, and the current page renders from the PDF. */
	@Test
	public void initializesEachThumbnailsTypeAndRendersPage() {
		// Indexed by type.ordinal(), so the order must follow the declaration order of
		// ThumbnailsType.
		Class<?>[] adapters = {ThumbsAdapter.class, SectionedThumbsAdapter.class, ColorsThumbsAdapter.class};
		PdfView pdfView = null;
		for (ThumbnailsType type : ThumbnailsType.values()) {
			// AllThumbs implements every thumbnails interface, so every type accepts it.
			pdfView = show(type, new AllThumbs());
			assertEquals(adapters[type.ordinal()], ((Gallery) pdfView.findViewById(R.id.thumbnails)).getAdapter().getClass());
		}
		// Only the last view created is awaited.
		SampleCatalog.awaitRenderedPage(pdfView);
		Bitmap page = pdfView.getCurrentPageBitmap();
		// The middle pixel of page 0 with alpha masked off, the same colour MuPdfCatalogTest
		// expects there.
		assertEquals(0xcc2121, page.getPixel(page.getWidth() / 2, page.getHeight() / 2) & 0xffffff);
	}

	/** Leaving double-page mode rebuilds every page view as a single page. */
	@Test
	public void leavingDoublePageModeRebuildsPages() {
		PdfView pdfView = show(ThumbnailsType.SIMPLE, new Thumbs());
		// Idling after each step lets the view's posted work run before the next mode switch.
		main().idle();
		pdfView.enableDoublePageMode();
		main().idle();
		pdfView.disableDoublePageMode();
		main().idle();
		ViewGroup pager = (ViewGroup) pdfView.findViewById(R.id.pager);
		assertEquals(2, pager.getChildCount());
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Every remaining page view must carry a FALSE double-page tag, that is, it was
			// rebuilt as a single page.
			assertEquals(Boolean.FALSE, pager.getChildAt(i).getTag(R.id.double_page));
		}
	}

	/** A view initialized after another one was stopped still renders its page. */
	@Test
	public void rendersAfterAnotherViewStopped() {
		PdfView stopped = show(ThumbnailsType.SIMPLE, new Thumbs());
		SampleCatalog.awaitRenderedPage(stopped);
		stopped.stop();
		SampleCatalog.awaitRenderedPage(show(ThumbnailsType.SIMPLE, new Thumbs()));
		// Keeps the stopped view reachable until here, so it cannot be garbage-collected while the
		// second view renders.
		Reference.reachabilityFence(stopped);
	}

	/** A render that finishes after its view was rebound to another page is not shown there. */
	@Test
	public void dropsRenderOfReboundView() throws Exception {
		PdfView pdfView = show(ThumbnailsType.SIMPLE, new Thumbs());
		SampleCatalog.awaitRenderedPage(pdfView);
		ImageViewTouch view = (ImageViewTouch) ((PdfViewPager) pdfView.findViewById(R.id.pager)).getCurrentView();
		PageLoader loader = PageLoader.getInstance(controller.get(), pdf, new Thumbs());
		loader.displayPage(view, 0, false, ImageQuality.HIGH);
		// Polls up to 1000 × 10 ms until the main looper has queued work, then waits a further 500
		// ms before rebinding.
		for (int i = 0; i < 1000 && main().isIdle(); i++) {
			Thread.sleep(10);
		}
		Thread.sleep(500);
		// Rebinds the same view to page 1 at low quality before the main looper runs what is
		// queued.
		loader.displayPage(view, 1, false, ImageQuality.LOW);
		// Running the queued work now must leave the rebound view's quality tag at LOW.
		main().idle();
		assertEquals(ImageQuality.LOW, view.getTag(R.id.image_quality));
	}

	private static ShadowLooper main() {
		return shadowOf(Looper.getMainLooper());
	}

	/** SECTIONED refuses thumbnails without sections. */
	@Test
	public void sectionedNeedsSectionedThumbnails() {
		// Plain Thumbs does not implement SectionedPdfThumbnails, and initialize answers with an
		// AssertionError.
		assertThrows(AssertionError.class, () -> show(ThumbnailsType.SECTIONED, new Thumbs()));
	}

	/**
	 * Three thumbnails on a grey background; file names are one-based and four digits wide, so
	 * page index 0 maps to thumbs/0001.png.
	 */
	private static class Thumbs implements PdfThumbnails {
		@Override
		public int getBackgroundColor() {
			return Color.GRAY;
		}

		@Override
		public int getThumbnailCount() {
			return 3;
		}

		@Override
		public File getPageThumbnail(int pageNumber) {
			return new File(ISSUE + String.format("thumbs/%04d.png", pageNumber + 1)).getAbsoluteFile();
		}
	}

	/**
	 * Empty sections and grey for every page are enough for the SECTIONED and colour types to
	 * accept it.
	 */
	private static class AllThumbs extends Thumbs implements SectionedPdfThumbnails, ColorsPdfThumbnails {
		@Override
		public List<Section> getSections() {
			return Collections.emptyList();
		}

		@Override
		public int getColorByPdfPageIndex(int pdfPageIndex) {
			return Color.GRAY;
		}
	}
}
