/*
 * Shows PDF pages in ImageViewTouch views in two stages: a LOW quality request decodes cached
 * thumbnail files on a small thread pool and posts the result through a Handler, while other
 * qualities render the page through PdfCatalog on one shared background thread. View tags for page
 * number, double-page mode and quality record what each view should show. Tasks compare those tags
 * before and after their work, so a result for a page the view has since left is dropped. Output
 * sizes come from definePageSize, which uses the PDF page dimensions and the screen metrics. The
 * loader is a weakly held singleton, and stop() shuts it down so that the next getInstance call
 * builds a fresh one.
 */
package de.galvetix.pdfview.pdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.artifex.mupdf.MuPDFCore;

import de.galvetix.pdfview.PdfViewConfiguration;
import de.galvetix.pdfview.R;
import de.galvetix.pdfview.common.ImageQuality;
import de.galvetix.pdfview.common.PageNumberUtil;
import de.galvetix.pdfview.common.PageScaleType;
import de.galvetix.pdfview.thumnails.PdfThumbnails;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PageLoader {
    private static final String TAG = PageLoader.class.getSimpleName();

    /**
     * Number of render attempts in DisplayPageTask. After each failed attempt i the task sleeps i
     * seconds, so five failures add 1+2+3+4+5 = 15 seconds of waiting.
     */
    private static final int ATTEMPT_COUNT_TO_RENDER_PAGE = 5;
    /**
     * Java thread priorities run from 1 to 10: full renders get the lowest value, thumbnail
     * decoding a middle one, and the thread calling displayPage a high one.
     */
    private static final int THREAD_PRIORITY_RENDER = 1;
    private static final int THREAD_PRIORITY_UI = 9;
    private static final int THREAD_PRIORITY_THUMB = 4;

    /**
     * Weakly held singleton instance
     */
    private static WeakReference<PageLoader> instance;
    /**
     * Static and single-threaded, so it is shared by every loader instance and full renders run
     * one at a time in submission order. stop() cancels only the pending future and does not shut
     * this executor down.
     */
    private static ExecutorService displayPageExecutor = Executors.newSingleThreadExecutor();
    /**
     * Supplies the page scale type, the maximum page width and the background color used
     * throughout.
     */
    private final PdfViewConfiguration configuration = PdfViewConfiguration.getInstance();
    /**
     * Application context, so the loader does not hold an Activity. stop() sets it to null, and
     * getInstance treats a null context as a stopped loader.
     */
    private Context context;
    /**
     * Backing queue of the thumbnail pool; thumbnail tasks wait here until a worker is free.
     */
    private BlockingQueue<Runnable> taskQueue;
    private ExecutorService displayThumbExecutor;
    private DisplayPdfPageListener displayPdfPageListener;
    private RenderedPdfPageListener renderedPdfPageListener;
    /**
     * display page task
     */
    private Future<?> displayPageTaskFuture;

    /**
     * Replaced by getInstance when a live loader is reused. thumbSize is computed only in the
     * constructor, so a reused loader keeps the thumbnail size of the first document.
     */
    PdfCatalog pdf;
    PdfThumbnails thumbnails;

    // drawing and image properties
    Paint pagePaint;
    Paint emptyPagePaint;
    /**
     * Pixel size of the first thumbnail file found; generateDoublePage uses it as the per-page
     * size unless the scale type is FIT_WIDTH.
     */
    ImageSize thumbSize;

    /**
     * pdf and thumbnails must be set before defineThumbSize runs, because it calls both of them.
     */
    private PageLoader(Context context, PdfCatalog pdf, PdfThumbnails thumbnails) {
        this.context = context.getApplicationContext();
        this.pdf = pdf;
        this.thumbnails = thumbnails;

        taskQueue = new LimitedLinkedBlockingQueue(2);
        // With zero core threads, workers are created on demand up to a maximum of two and end
        // after 100 ms idle.
        displayThumbExecutor = new ThreadPoolExecutor(0, 2, 100L, TimeUnit.MILLISECONDS, taskQueue);

        defineThumbSize();
        initPaints();
    }

    /**
     * return the displayPagedListener {@link DisplayPdfPageListener}
     */
    public DisplayPdfPageListener getDisplayPdfPageListener() {
        return displayPdfPageListener;
    }

    /**
     * set the displayPagedListener {@link DisplayPdfPageListener}
     */
    public void setDisplayPdfPageListener(DisplayPdfPageListener displayPdfPageListener) {
        this.displayPdfPageListener = displayPdfPageListener;
    }

    /**
     * Returns singleton class instance; an existing instance gets the given pdf and thumbnails
     */
    public static synchronized PageLoader getInstance(Context context, PdfCatalog pdf, PdfThumbnails thumbnails) {
        // A new loader is built once the previous one was collected or stopped. Otherwise the live
        // one is reused with the new pdf and thumbnails.
        if (null == instance || null == instance.get() || null == instance.get().context) {
            // Used on the first call and after the previous loader was collected or stopped.
            instance = new WeakReference<PageLoader>(new PageLoader(context, pdf, thumbnails));
        } else {
            // Listeners and thumbSize stay as they were; only the document sources change.
            instance.get().pdf = pdf;
            instance.get().thumbnails = thumbnails;
        }
        return instance.get();
    }

    /**
     * <p>
     * Adds display PDF page to queue
     * </p>
     *
     * <p>
     * A previously added high quality task that has not finished yet will be canceled
     * </p>
     */
    public void displayPage(ImageViewTouch imageView, int pageNumber, boolean doublePage, ImageQuality quality) {

        // These tags hold what the previous call bound to this view; on a fresh view all three are
        // null.
        Integer curPageNumber = (Integer) imageView.getTag(R.id.page_number);
        Boolean curDoublePage = (Boolean) imageView.getTag(R.id.double_page);
        ImageQuality curQuality = (ImageQuality) imageView.getTag(R.id.image_quality);

        // Skips a request identical to what the view already shows. The quality tag is set to LOW
        // below and reaches the requested quality only when a render is displayed. A repeated HIGH
        // request made while the first one is still rendering therefore does not return here; it
        // cancels that render and submits a new one.
        if (curPageNumber != null && curPageNumber == pageNumber && curDoublePage != null && curDoublePage == doublePage && curQuality == quality) {
            return;
        }

        // The tags are updated before any task is queued. Tasks still working for the previous
        // page then fail their tag check and drop their bitmaps.
        imageView.setTag(R.id.image_quality, ImageQuality.LOW);
        imageView.setTag(R.id.page_number, pageNumber);
        imageView.setTag(R.id.double_page, doublePage);

        // low quality displays the page thumb,
        // otherwise the page is rendered
        Thread.currentThread().setPriority(THREAD_PRIORITY_UI);
        if (quality == ImageQuality.LOW) {
            // The old image is cleared only when the page or layout changes. Example: when page 5
            // drops from HIGH back to LOW, the sharp bitmap stays visible until the thumbnail
            // arrives.
            if (curPageNumber == null || curPageNumber != pageNumber || curDoublePage == null || curDoublePage != doublePage) {
                imageView.setImageBitmap(null);
            }
            // Scrolling stays off until DisplayThumbPageTask posts the thumbnail and turns it back
            // on.
            imageView.setScrollEnabled(false);
            // After stop() the pool is shut down, and a submit there would throw
            // RejectedExecutionException.
            if (!displayThumbExecutor.isShutdown()) {
                // new Handler() binds to the calling thread's Looper, so displayPage must be
                // called on a Looper thread, normally the UI thread; the thumbnail is posted back
                // to that thread.
                displayThumbExecutor.submit(new DisplayThumbPageTask(imageView, pageNumber, doublePage, new Handler()));
            }
        } else {
            // cancel(true) interrupts a running render; DisplayPageTask notices the interrupt
            // through isTaskActual.
            if (displayPageTaskFuture != null && !displayPageTaskFuture.isDone() && !displayPageTaskFuture.isCancelled()) {
                displayPageTaskFuture.cancel(true);
            }

            // The new task starts only after any still-running render on the single thread has
            // returned.
            displayPageTaskFuture = displayPageExecutor.submit(new DisplayPageTask(imageView, pageNumber, doublePage, quality));
        }

    }

    /**
     * Cancel all tasks
     */
    public void stop() {
        // MuPDFCore.cancelCurrentDrawing is called only when a render future was still pending.
        if (displayPageTaskFuture != null && !displayPageTaskFuture.isDone() && !displayPageTaskFuture.isCancelled()) {
            displayPageTaskFuture.cancel(true);
            MuPDFCore.cancelCurrentDrawing();
        }
        // shutdownNow interrupts the thumbnail workers and discards queued thumbnail tasks.
        displayThumbExecutor.shutdownNow();
        // The loader is not usable after this, since definePageSize reads the context; getInstance
        // builds a new loader on its next call.
        context = null;
    }

    /**
     * Read some PDF thumb and calculate thumb dimensions
     */
    private void defineThumbSize() {
        // inJustDecodeBounds fills in only outWidth and outHeight, without allocating pixels.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // Page numbers are 1-based. The first thumbnail file that exists sets thumbSize for every
        // page.
        for (int i = 1; i <= pdf.getPageCount(); i++) {
            File f = thumbnails.getPageThumbnail(i);
            if (f.exists()) {
                BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
                break;
            }
        }
        thumbSize = new ImageSize();
        thumbSize.width = opt.outWidth;
        thumbSize.height = opt.outHeight;
    }

    /**
     * pagePaint dithers thumbnails drawn onto the double-page canvas; emptyPagePaint fills the
     * half of a missing page with the configured background color.
     */
    private void initPaints() {
        pagePaint = new Paint();
        pagePaint.setDither(true);
        emptyPagePaint = new Paint();
        emptyPagePaint.setColor(PdfViewConfiguration.getInstance().getBackgroundColor());
    }

    /**
     * <p>
     * A background task to load pdf thumbnails faster than using
     * {@link DisplayPageTask}
     * </p>
     * <p>It uses {@link AsyncTask} instead of {@link ExecutorService}</p>
     */
    private class DisplayThumbPageAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Weak reference, so a pending task does not keep a discarded view alive. This AsyncTask
         * variant delivers its bitmap in onPostExecute on the main thread, without a Handler.
         */
        private Reference<ImageViewTouch> imageViewRef;
        private int pageNumber;
        private boolean doublePage;

        private DisplayThumbPageAsyncTask(ImageViewTouch imageView, int pageNumber, boolean doublePage) {
            this.imageViewRef = new WeakReference<ImageViewTouch>(imageView);
            this.pageNumber = pageNumber;
            this.doublePage = doublePage;
        }


        @Override
        protected Bitmap doInBackground(Void... params) {
            Thread.currentThread().setPriority(THREAD_PRIORITY_THUMB);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDither = true;
            // RGB_565 uses two bytes per pixel and no alpha, half the memory of ARGB_8888.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap b = null;

            if (doublePage) {
                b = generateDoublePage(opt, pageNumber, doublePage);
            } else {
                b = generateSinglePage(opt, pageNumber, doublePage);
            }
            return b;
        }


        @Override
        protected void onPostExecute(Bitmap b) {
            ImageViewTouch imageView = imageViewRef.get();
            if (imageView != null && imageView.getContext() != null) {
                // The tags are read again here because the view may have moved to another page
                // while the thumbnail was decoding.
                int curPageNumber = (Integer) imageView.getTag(R.id.page_number);
                boolean curDoublePage = (Boolean) imageView.getTag(R.id.double_page);

                if (curPageNumber == pageNumber && curDoublePage == doublePage) {
                    // Only FIT_CENTER forces a scale type; for other scale types the view keeps
                    // its current one.
                    if (configuration.getPageScaleType() == PageScaleType.FIT_CENTER) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    imageView.setScaleEnabled(false);
                    imageView.setImageBitmap(b);
                }
                // The reference is cleared once the view is reached, whether or not the bitmap was
                // applied.
                imageViewRef.clear();
            }
        }
    }

    /**
     * Runnable run on the thumbnail pool. It decodes off the UI thread, checks the view's tags on
     * the worker thread, and posts the bitmap through the Handler captured in displayPage.
     */
    private class DisplayThumbPageTask implements Runnable {
        private Reference<ImageViewTouch> imageViewRef;
        private int pageNumber;
        private boolean doublePage;
        private Handler handler;

        private DisplayThumbPageTask(ImageViewTouch imageView, int pageNumber, boolean doublePage, Handler handler) {
            this.imageViewRef = new WeakReference<ImageViewTouch>(imageView);
            this.pageNumber = pageNumber;
            this.doublePage = doublePage;
            this.handler = handler;
        }

        @Override
        public void run() {
            Thread.currentThread().setPriority(THREAD_PRIORITY_THUMB);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDither = true;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap b = null;

            if (doublePage) {
                b = generateDoublePage(opt, pageNumber, doublePage);
            } else {
                b = generateSinglePage(opt, pageNumber, doublePage);
            }
            ImageViewTouch imageView = imageViewRef.get();
            if (imageView != null && imageView.getContext() != null) {
                int curPageNumber = (Integer) imageView.getTag(R.id.page_number);
                boolean curDoublePage = (Boolean) imageView.getTag(R.id.double_page);

                // A stale result is dropped here, and no listener is called for it.
                if (curPageNumber == pageNumber && curDoublePage == doublePage) {
                    // A final copy is needed because the anonymous Runnable captures it.
                    final Bitmap bitmap = b;
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (configuration.getPageScaleType() == PageScaleType.FIT_CENTER) {
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                            imageView.setScaleEnabled(false);
                            // Re-enables the scrolling that displayPage turned off for LOW
                            // requests.
                            imageView.setScrollEnabled(true);
                            imageView.setImageBitmap(bitmap);
                            // onComplete fires for thumbnails as well as for full renders.
                            if (displayPdfPageListener != null) {
                                displayPdfPageListener.onComplete();
                            }
                        }
                    });
                }
                imageViewRef.clear();
            }
        }
    }

    /**
     * FIT_CENTER returns the thumbnail at its own size and lets the view scale it. FIT_WIDTH
     * scales the thumbnail to the NORMAL screen-based size: a 1000 px wide screen and a 500x1000
     * page give 1000x2000. Any other scale type returns null.
     */
    private Bitmap generateSinglePage(BitmapFactory.Options opt, int pageNumber, boolean doublePage) {
        Bitmap b = null;
        File thumbFile = thumbnails.getPageThumbnail(pageNumber);
        switch (configuration.getPageScaleType()) {
            case FIT_CENTER:
                b = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), opt);
                break;
            case FIT_WIDTH:
                ImageSize pageSize = definePageSize(ImageQuality.NORMAL, configuration.getPageScaleType(), doublePage);
                // Decodes at thumbnail size, then scales to the NORMAL screen-based size. The
                // original is recycled because only the scaled copy is returned.
                // A missing thumbnail file leaves b null.
                Bitmap original  = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), opt);
                if (original != null) {
                    // filter=false picks nearest pixels instead of bilinear filtering when
                    // scaling.
                    b = Bitmap.createScaledBitmap(original, pageSize.width, pageSize.height, false);
                    original.recycle();
                }
                break;
            default:
                break;
        }
        return b;
    }

    private Bitmap generateDoublePage(BitmapFactory.Options opt, int pageNumber, boolean doublePage) {
        // The right page is always the one after the left; a missing right thumbnail, for example
        // past the last page, is drawn as an empty rectangle.
        int leftPageNumber = PageNumberUtil.toSinglePageNumber(pageNumber, true);
        int rightPageNumber = leftPageNumber + 1;

        File leftThumbFile = thumbnails.getPageThumbnail(leftPageNumber);
        File rightThumbFile = thumbnails.getPageThumbnail(rightPageNumber);

        // With FIT_WIDTH and doublePage, each half uses half the screen width, so on a 1080 px
        // wide screen each page gets 540 px. Every other scale type uses thumbSize.
        ImageSize pageSize = thumbSize;
        if (PdfViewConfiguration.getInstance().getPageScaleType() == PageScaleType.FIT_WIDTH) {
            pageSize = definePageSize(ImageQuality.NORMAL, PdfViewConfiguration.getInstance().getPageScaleType(), doublePage);
        }

        // Canvas twice a page wide: with 200x280 thumbnails the left page fills x 0–200 and the
        // right page x 200–400.
        Bitmap b = Bitmap.createBitmap(pageSize.width * 2, pageSize.height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        Rect rect = new Rect(0, 0, pageSize.width, pageSize.height);
        if (leftThumbFile.exists()) {
            Bitmap bp = BitmapFactory.decodeFile(leftThumbFile.getAbsolutePath(), opt);
            // A null source rect scales the whole thumbnail into the target rect.
            c.drawBitmap(bp, null, rect, pagePaint);
            // The pixels are already drawn into b, so the decoded thumbnail can be freed at once.
            bp.recycle();
        } else {
            c.drawRect(rect, emptyPagePaint);
        }
        rect = new Rect(pageSize.width, 0, pageSize.width * 2, pageSize.height);
        if (rightThumbFile.exists()) {
            Bitmap bp = BitmapFactory.decodeFile(rightThumbFile.getAbsolutePath(), opt);
            c.drawBitmap(bp, null, rect, pagePaint);
            bp.recycle();
        } else {
            c.drawRect(rect, emptyPagePaint);
        }
        return b;
    }

    /**
     * Full-quality render run on displayPageExecutor. It retries on failure, and it checks the
     * view's tags before rendering, between attempts and again on the UI thread before showing the
     * bitmap.
     */
    private class DisplayPageTask implements Runnable {
        private Reference<ImageViewTouch> imageViewRef;
        private int pageNumber;
        private boolean doublePage;
        private ImageQuality quality;
        /**
         * Held in a field so the UI runnable can reach it; finishTask clears it so the task stops
         * referencing the bitmap.
         */
        private Bitmap pageBitmap;

        private DisplayPageTask(ImageViewTouch imageView, int pageNumber, boolean doublePage, ImageQuality quality) {
            this.imageViewRef = new WeakReference<ImageViewTouch>(imageView);
            this.pageNumber = pageNumber;
            this.doublePage = doublePage;
            this.quality = quality;
        }

        @Override
        public void run() {
            Thread.currentThread().setPriority(THREAD_PRIORITY_RENDER);
            try {
                if (isTaskActual()) {

                    // The size is computed once and reused for every attempt.
                    final ImageSize imageSize = definePageSize(quality, configuration.getPageScaleType(), doublePage);
                    // retry rendering a few times, waiting longer after each failure
                    for (int i = 1; i <= ATTEMPT_COUNT_TO_RENDER_PAGE; i++) {
                        // Checked before each attempt, so a cancellation during the sleep below
                        // ends the loop with onCanceled.
                        if (!isTaskActual()) {
                            finishTask();
                            if (displayPdfPageListener != null) {
                                displayPdfPageListener.onCanceled(pageNumber);
                            }
                            return;
                        }
                        try {

                            if (doublePage) {
                                int leftPageNumber = PageNumberUtil.toSinglePageNumber(pageNumber, true);
                                // imageSize is the size of one page, so the double image is twice
                                // as wide. For HIGH quality doublePage does not change imageSize,
                                // so the width becomes twice the capped PDF width.
                                pageBitmap = pdf.renderDoublePage(leftPageNumber, leftPageNumber + 1, imageSize.width * 2, imageSize.height);
                            } else {
                                pageBitmap = pdf.renderPage(pageNumber, imageSize.width, imageSize.height);
                            }
                            // Catching Throwable also catches OutOfMemoryError, which leads to the
                            // garbage collection and growing back-off below.
                            break;
                        } catch (Throwable e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        System.gc();
                        // SystemClock.sleep ignores interrupts, so a cancel takes effect at the
                        // next isTaskActual check and not during the wait. Five failures leave
                        // pageBitmap null, which ends in onCanceled.
                        SystemClock.sleep(i * 1000);// wait for OOM to escape
                    }

                    ImageViewTouch imageView = imageViewRef.get();
                    // This fails when the view was collected, when every attempt failed, or when
                    // the view was rebound during rendering.
                    if (imageView != null && pageBitmap != null && isTaskActual()) {
                        Context context = imageView.getContext();
                        // When the view's context is not an Activity, the bitmap is neither shown
                        // nor reported to any listener.
                        if (context != null && context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The view may have been rebound to another page or layout
                                    // while this waited in the UI queue.
                                    if (!isTaskActual()) {
                                        finishTask();
                                        if (displayPdfPageListener != null) {
                                            displayPdfPageListener.onCanceled(pageNumber);
                                        }
                                        return;
                                    }
                                    // Two pages lie side by side, so only the width doubles.
                                    int actualImageWidth = doublePage ? imageSize.width * 2 : imageSize.width;
                                    int actualImageHeight = imageSize.height;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        // Hardware layers are used only when both sides are at
                                        // most 2048 px. A double page of 1200 px per page is 2400
                                        // px wide and gets a software layer.
                                        if (actualImageWidth <= 2048 && actualImageHeight <= 2048) {
                                            imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                        } else {
                                            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                        }
                                    }
                                    // MATRIX lets ImageViewTouch apply its own zoom and pan.
                                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                                    // When the view holds a LayerDrawable, only the layer with id
                                    // bitmap_id is swapped, so the other layers stay.
                                    if (imageView.getDrawable() instanceof LayerDrawable) {
                                        LayerDrawable layerDrawable = (LayerDrawable) imageView.getDrawable();
                                        layerDrawable.setDrawableByLayerId(R.id.bitmap_id, new FastBitmapDrawable(pageBitmap));
                                        imageView.setImageDrawable(layerDrawable, false, null, -1f);
                                    } else {
                                        imageView.setImageBitmap(pageBitmap, false);
                                    }

                                    imageView.setScrollEnabled(true);
                                    imageView.setScaleEnabled(true);
                                    // The requested quality is recorded only now, so displayPage
                                    // treats this quality as shown only after the bitmap is on
                                    // screen.
                                    imageView.setTag(R.id.image_quality, quality);
                                    // The view keeps the bitmap; finishTask only drops the task's
                                    // own references.
                                    finishTask();

                                    if (displayPdfPageListener != null) {
                                        displayPdfPageListener.onComplete();
                                    }
                                    if(renderedPdfPageListener != null){
                                        renderedPdfPageListener.onRenderedPdfPage();
                                    }

                                }
                            });
                        }
                    } else {
                        finishTask();
                        if (displayPdfPageListener != null) {
                            displayPdfPageListener.onCanceled(pageNumber);
                        }
                    }
                } else {
                    finishTask();
                    if (displayPdfPageListener != null) {
                        displayPdfPageListener.onCanceled(pageNumber);
                    }
                }
            } catch (Throwable e) {
                // Errors caught here are logged without any listener callback.
                Log.e(TAG, e.getMessage(), e);
            }
        }

        private boolean isTaskActual() {
            // check if task was interrupted
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            // check if page number and double page are actual
            ImageViewTouch imageView = imageViewRef.get();
            if (imageView == null) {
                return false;
            }
            // displayPage sets these tags before it submits the task, so here they reflect the
            // view's latest request.
            int curPageNumber = (Integer) imageView.getTag(R.id.page_number);
            boolean curDoublePage = (Boolean) imageView.getTag(R.id.double_page);

            return curPageNumber == pageNumber && curDoublePage == doublePage;
        }

        private void finishTask() {
            // Called exactly once on each path that ends the task, so the bitmap and view
            // references are released.
            pageBitmap = null;
            imageViewRef.clear();
        }
    }

    /**
     * Defines actual size of page.
     * For qualities other than {@link ImageQuality#HIGH} the page size is calculated
     * from the screen size according to scale type and doublePage
     */
    private ImageSize definePageSize(ImageQuality quality, PageScaleType scaleType, boolean doublePage) {
        // HIGH quality ignores the screen: it uses the PDF page size, capped at the configured
        // maximum width with the aspect ratio kept. Example: a 3000x4000 page with a 2000 px
        // maximum gives 2000 x (4000 / 1.5) = 2666.
        float pdfWidth = pdf.getWidth();
        float pdfHeight = pdf.getHeight();
        ImageSize result = new ImageSize();
        if (quality == ImageQuality.HIGH) {
            if (pdfWidth > configuration.getPageMaxWidth()) {
                result.width = configuration.getPageMaxWidth();
                result.height = (int) (pdfHeight / (pdfWidth / configuration.getPageMaxWidth()));
            } else {
                result.width = (int) pdfWidth;
                result.height = (int) pdfHeight;
            }
        } else {
            // Reads the context, so the non-HIGH path needs a loader that has not been stopped.
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            int screenWidth = display.widthPixels;
            int screenHeight = display.heightPixels;
            
            // use only half of the width to render only one page
            if(doublePage) {
                // Integer division, so on a 1081 px wide screen each page gets 540 px.
                screenWidth = screenWidth / 2;
            }

            // Compares aspect ratios. A 1600x1000 screen (1.6) against a 500x1000 page (0.5) is
            // landscape, so FIT_CENTER fits the height: 1000 high and 500 / (1000 / 1000) = 500
            // wide.
            boolean landscapeScreenMode = (float) screenWidth / screenHeight > pdfWidth / pdfHeight;
            switch (scaleType) {

                case FIT_CENTER:
                    if (landscapeScreenMode) {
                        result.width = (int) (pdfWidth / (pdfHeight / screenHeight));
                        result.height = screenHeight;
                    } else {
                        result.width = screenWidth;
                        result.height = (int) (pdfHeight / (pdfWidth / screenWidth));
                    }
                    break;
                case FIT_WIDTH:
                    // Both orientations give the full (or halved) screen width, with a height that
                    // keeps the page aspect ratio: a 1000 px width and a 500x1000 page give 2000
                    // px.
                    if (landscapeScreenMode) {
                        result.width = screenWidth;
                        result.height = (int) (pdfHeight / (pdfWidth / screenWidth));
                    } else {
                        result.width = screenWidth;
                        result.height = (int) (pdfHeight / (pdfWidth / screenWidth));
                    }
                    break;
                default:
                    // Other scale types leave the size at 0x0.
                    break;
            }
        }
        return result;
    }

    public PdfCatalog getPdfCatalog() {
        return pdf;
    }

    /**
     * Listener for pdf page listener
     */
    public static interface DisplayPdfPageListener {
        /**
         * onCanceled receives the page number of a full render that was dropped. onComplete runs
         * on the UI or Handler thread after a thumbnail or a full render is shown.
         */
        void onCanceled(int pageNumber);

        void onComplete();
    }

    /**
     * Width and height of an image in pixels
     */
    private class ImageSize {
        int width;
        int height;
    }


    /**
     * Called only after a full render is shown, after onComplete; thumbnails do not trigger it.
     */
    public static interface RenderedPdfPageListener {
        void onRenderedPdfPage();
    }

    public void setRenderedPdfPageListener(RenderedPdfPageListener renderedPdfPageListener) {
        this.renderedPdfPageListener = renderedPdfPageListener;
    }

    public RenderedPdfPageListener getRenderedPdfPageListener() {
        return renderedPdfPageListener;
    }
}
