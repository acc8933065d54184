/*
 * Opens the sample PDF with MuPdfCatalog before each test and destroys it after. The tests check
 * the page count and size, and the colour at the middle of single rendered pages and of two-page
 * spreads.
 */
package de.galvetix.pdfview.pdf;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import de.galvetix.pdfview.PdfViewConfiguration;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MuPdfCatalogTest {

	/**
	 * These are the colours at the middle of pages 0, 1 and 2 of the sample, as 0xRRGGBB.
	 */
	private static final int RED = 0xcc2121;
	private static final int GREEN = 0x219933;
	private static final int BLUE = 0x2144cc;

	private MuPdfCatalog pdf;

	@Before
	public void setUp() throws Exception {
		pdf = MuPdfCatalog.open(new File("stubs/catalog/issue1/sample.pdf").getAbsolutePath());
	}

	@After
	public void tearDown() {
		pdf.destroy();
	}

	private static int rgb(Bitmap bitmap, int x, int y) {
		// Masks off alpha so that pixels compare with the RGB constants.
		return bitmap.getPixel(x, y) & 0xffffff;
	}

	/** Page size and count come from the document; a page renders its own content. */
	@Test
	public void rendersRequestedPage() {
		assertEquals(3, pdf.getPageCount());
		assertEquals(300, pdf.getWidth());
		assertEquals(400, pdf.getHeight());
		// Rendered at half size, so (75, 100) is the middle of the 150 × 200 page.
		Bitmap first = pdf.renderPage(0, 150, 200);
		assertEquals(200, first.getHeight());
		assertEquals(RED, rgb(first, 75, 100));
		assertEquals(BLUE, rgb(pdf.renderPage(2, 150, 200), 75, 100));
	}

	/** Two pages side by side; an invalid left page leaves its half in the background colour. */
	@Test
	public void rendersDoublePage() {
		// A 300-wide spread gives each page 150 pixels: x = 75 is the middle of left page 1 and x
		// = 225 the middle of right page 2.
		Bitmap spread = pdf.renderDoublePage(1, 2, 300, 200);
		assertEquals(GREEN, rgb(spread, 75, 100));
		assertEquals(BLUE, rgb(spread, 225, 100));
		// Left index -1 is no page, so the left half keeps the configured background colour.
		spread = pdf.renderDoublePage(-1, 0, 300, 200);
		assertEquals(PdfViewConfiguration.getInstance().getBackgroundColor() & 0xffffff, rgb(spread, 75, 100));
		assertEquals(RED, rgb(spread, 225, 100));
	}
}
