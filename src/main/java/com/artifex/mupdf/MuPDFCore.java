/*
 * Java wrapper over static native calls. The constructor opens a file and selects page 0. goToPage
 * moves the native current page and caches its size in pageWidth and pageHeight. drawPage renders
 * part of a chosen page into a new bitmap. Every per-page call goes through goToPage first, so
 * asking about another page changes the current page for all callers.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class MuPDFCore
{

	/**
	 * The native library must be loaded before any native method below is called.
	 */
	static
	{
		System.loadLibrary("mupdf");
	}

	private int pageCount;
	/**
	 * -1 matches no real page, so the first goToPage(0) always reaches native code.
	 */
	private int curPageNumber = -1;

	public float pageWidth;
	public float pageHeight;

	public MuPDFCore(String filename) throws Exception  {
		super();
		// openFile returns the page count. Zero or negative is treated as failure.
		pageCount = openFile(filename);
		if (pageCount <= 0)
			throw new Exception("Failed to open " + filename);
		// Start at page one
		goToPage(0);
	}

	public void goToPage(int pageNumber)
	{
		// A request for the current page does no native work, and the cached sizes stay as they
		// are.
		if (curPageNumber != pageNumber) {
			// Out-of-range numbers are clamped. For example, 12 in a 10-page file selects page 9,
			// and -3 selects page 0.
			if (pageNumber > pageCount-1)
				pageNumber = pageCount-1;
			else if (pageNumber < 0)
				pageNumber = 0;

			gotoPageInternal(pageNumber);
			// The clamped number is stored. Asking for 12 again compares against 9 and reaches
			// native code again.
			curPageNumber = pageNumber;
			// Read after the native page change, so they describe the new page.
			pageWidth = getPageWidth();
			pageHeight = getPageHeight();
		}
	}

	public Bitmap drawPage(int pageNumber,
			int pageW, int pageH,
			int patchX, int patchY,
			int patchW, int patchH)
	{
		// The page is rendered into ARGB_8888, then copied with dithering into an RGB_565 bitmap
		// that the caller receives. The temporary bitmap is recycled here.
		Bitmap bm = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
		// Renders only after goToPage has moved the native current page. Both bitmaps are patchW
		// by patchH, and the other sizes go straight to native drawPage.
		goToPage(pageNumber);
		drawPage(bm, pageW, pageH, patchX, patchY, patchW, patchH);
		Bitmap bm2 = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bm2);

		Paint p = new Paint();
		p.setDither(true);

		c.drawBitmap(bm, 0, 0, p);
		bm.recycle();

		return bm2;
	}

	public int getPageCount()
	{
		return pageCount;
	}

	/**
	 * Returns the same cached value as getPageCount.
	 */
	public int countPages()
	{
		return pageCount;
	}

	/**
	 * Moves the current page as a side effect, as getPageHeight does.
	 */
	public float getPageWidth(int pageNumber)
	{
		goToPage(pageNumber);
		return pageWidth;
	}

	public float getPageHeight(int pageNumber)
	{
		goToPage(pageNumber);
		return pageHeight;
	}

	/**
	 * These natives are static and take no handle, so the open file and current page are one
	 * shared native state.
	 */
	private static native int openFile(String filename);
	private static native void gotoPageInternal(int localActionPageNum);
	private static native float getPageWidth();
	private static native float getPageHeight();
	private static native void drawPage(Bitmap bitmap,
			int pageW, int pageH,
			int patchX, int patchY,
			int patchW, int patchH);
	/**
	 * Aborts a drawPage that is running on another thread.
	 */
	public static native void cancelCurrentDrawing();

	/**
	 * destroy and onDestroy both release the one shared native state.
	 */
	public void destroy() {
		destroying();
	}

	public void onDestroy()
	{
		destroying();
	}

	private static native void destroying();

}
