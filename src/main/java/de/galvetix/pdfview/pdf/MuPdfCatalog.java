/*
 * Wraps a MuPDFCore document opened from a file path and exposes its page size, page count and
 * pages drawn as bitmaps. open builds the catalog, and the constructor caches the size of page 0.
 * renderPage applies the shared crop rectangle and retries failed draws; if they keep failing it
 * reopens the document and tries once more. renderDoublePage fills each half of one bitmap through
 * renderPage. Both render methods are synchronized, so only one render at a time uses the shared
 * core.
 */
package de.galvetix.pdfview.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.artifex.mupdf.MuPDFCore;

import de.galvetix.pdfview.PdfViewConfiguration;

import java.util.Random;

public class MuPdfCatalog implements PdfCatalog  {

    private static final String TAG = MuPdfCatalog.class.getSimpleName();

    /**
     * renderPage makes this many drawPage attempts, and then one more after a reload, so a call
     * draws at most four times.
     */
    private static final int ATTEMPT_COUNT_TO_RENDER_PAGE = 3;
    protected MuPDFCore pdf;

    private static final int CHECK_PIXEL_COUNT = 5;

    private int width;
    private int height;
    private String pdfFilePath;
    private Random random;

    /**
     * Width and height are taken from page 0 only and are not updated by reloadPdf.
     */
    private MuPdfCatalog(String pdfFilePath) throws Exception{
        this.pdfFilePath = pdfFilePath;
        pdf = new MuPDFCore(pdfFilePath);
        pdf.goToPage(0);
        width = (int) pdf.pageWidth;
        height = (int)pdf.pageHeight;
        random = new Random();
    }

    public static MuPdfCatalog open(String pdfFilePath) throws Exception {
        return new MuPdfCatalog(pdfFilePath);
    }


    /**
     * Destroys the current core before opening a new one; if the constructor throws, the exception
     * is only logged and pdf keeps its old reference.
     */
    private synchronized void reloadPdf(){
        destroy();
        try {
            pdf = new MuPDFCore(pdfFilePath);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getPageCount() {
        // Asks the core on every call rather than caching the count.
        return pdf.countPages();
    }


    @Override
    public synchronized Bitmap renderPage(int pageNumber, int width, int height)  {
        Bitmap result = null;
        boolean renderSuccessfully = false;

        RectF cropRect = PdfViewConfiguration.getInstance().getCropImageRect();

        // The requested size covers only the crop region, so the whole page is scaled by its
        // inverse; for example, width 800 with crop left 0.1 and right 0.9 gives scaleX of about
        // 800/0.8 = 1000.
        int scaleX = (int) (width / (cropRect.right-cropRect.left) );
        int scaleY = (int) (height / (cropRect.bottom-cropRect.top) );

        // Crop edges in scaled pixels: with scaleX 1000, the edges 0.1 and 0.9 become 100 and 900,
        // an 800-pixel patch that matches the requested width.
        Rect patchBox = new Rect((int)(cropRect.left*scaleX), (int)(cropRect.top*scaleY),
                (int)(cropRect.right*scaleX), (int)(cropRect.bottom*scaleY));

        int attemptCount = 0;

        while (!renderSuccessfully && attemptCount<ATTEMPT_COUNT_TO_RENDER_PAGE){
            // Checked before each attempt, so a cancelled thread returns null instead of drawing.
            if (Thread.currentThread().isInterrupted()){
                return null;
            }
            result = pdf.drawPage(pageNumber, scaleX, scaleY, patchBox.left, patchBox.top, patchBox.width(), patchBox.height() );
            attemptCount++;
            // A null bitmap counts as a failed attempt and the loop draws again.
            if (result==null){
                continue;
            }

            renderSuccessfully = true;
        }

        // Reached only after every attempt returned null and the thread is not interrupted; the
        // final draw's result is returned even if it is also null.
        if (!renderSuccessfully && !Thread.currentThread().isInterrupted() ){
            Log.e(TAG, "Page can't be rendered. Reload document...");
            reloadPdf();
            result = pdf.drawPage(pageNumber, scaleX, scaleY, patchBox.left, patchBox.top, patchBox.width(), patchBox.height() );
        }

        return result;
    }

    @Override
    public synchronized Bitmap renderDoublePage(int pageNumber1, int pageNumber2, int width, int height) {

        // RGB_565 has no alpha channel; each half is width/2 pixels wide.
        Bitmap doublePage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas resultCanvas = new Canvas(doublePage);
        Paint dither = new Paint();
        dither.setDither(true);

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(PdfViewConfiguration.getInstance().getBackgroundColor());

        // A number outside 0 to pageCount-1, such as -1 from PageNumberUtil.toSinglePageNumber
        // with negatives allowed, leaves that half as background.
        if (isValidPageNumber(pageNumber1)) {
            Bitmap page = renderPage(pageNumber1, width / 2, height);
            // If the left page fails, the whole spread returns null.
            if (page == null) {
                return null;
            }
            resultCanvas.drawBitmap(page, 0, 0, null);
            // Recycled as soon as it has been copied onto the canvas, to free its pixels.
            page.recycle();
        } else {
            // no valid left page => fill with background
            resultCanvas.drawRect(new Rect(0, 0, width / 2, height), backgroundPaint);
        }

        if (isValidPageNumber(pageNumber2)) {
            Bitmap page = renderPage(pageNumber2, width / 2, height);
            if (page == null) {
                // A failed right page also gives null, even though the left half was already
                // drawn.
                doublePage = null;
            } else {
                resultCanvas.drawBitmap(page, width / 2, 0, null);
                page.recycle();
            }
        } else {
            // no valid right page => fill with background
            resultCanvas.drawRect(new Rect(width / 2, 0, width, height), backgroundPaint);
        }
        return doublePage;
    }

    private boolean isValidPageNumber(int pageNumber) {
        return pageNumber >= 0 && pageNumber < pdf.countPages();
    }

    @Override
    public void destroy() {
        // Frees the native document; reloadPdf calls this before reopening.
        pdf.onDestroy();
    }
}
