package de.galvetix.dentaurum.dentalproducts.catalog;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.galvetix.dentaurum.dentalproducts.SampleCatalog;
import de.galvetix.pdfview.ui.PdfView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BrowseCatalogActivityTest {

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

	@Test
	public void showsFirstPageInPortrait() {
		controller = SampleCatalog.openCatalog();
		BrowseCatalogActivity activity = controller.get();
		PdfView pdfView = (PdfView) activity.findViewById(R.id.pdf_view);
		assertEquals("Sample catalog spring", activity.getSupportActionBar().getTitle());
		TextView name = (TextView) activity.findViewById(R.id.catalog_name);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertFalse(pdfView.isDoublePageModeEnabled());
		Bitmap page = pdfView.getCurrentPageBitmap();
		int pixel = page.getPixel(page.getWidth() / 10, page.getHeight() / 10);
		assertEquals(0xcc2121, pixel & 0xffffff);
	}
}
