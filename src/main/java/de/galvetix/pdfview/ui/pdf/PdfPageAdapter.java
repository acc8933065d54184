/*
 * Supplies one zoomable page view per pager position to the owning PdfViewPager and draws overlays
 * on the visible page. instantiateItem inflates an ImageViewTouch, tags it with its position, asks
 * PageLoader for a low-quality render and attaches scale and tap listeners; a finished pinch
 * re-renders at normal or high quality. A tap is mapped through the image matrix into PDF catalog
 * coordinates and matched against the page's overlays: a hit goes to the owner's tap listener, a
 * miss greys the page and lays every overlay over it in a LayerDrawable. The owner can also ask
 * for one overlay, scrolled into view, or for the static button images. Each overlay drawable
 * keeps the bitmap as layer 0 under R.id.bitmap_id; after all overlays or a single one are shown,
 * a timer thread posts a restore of that bitmap, linked to the show calls through the shared
 * imageView field and the overlaysEnabled flag.
 */
package de.galvetix.pdfview.ui.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.galvetix.pdfview.PdfViewConfiguration;
import de.galvetix.pdfview.R;
import de.galvetix.pdfview.common.ImageQuality;
import de.galvetix.pdfview.common.PageNumberUtil;
import de.galvetix.pdfview.pdf.PageLoader;
import de.galvetix.pdfview.pdf.overlay.OverlayDataSource;
import de.galvetix.pdfview.pdf.overlay.Overlayable;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PdfPageAdapter extends PagerAdapter {

    private final String TAG = PdfPageAdapter.class.getSimpleName();

    private PageLoader pageLoader;
    private LayoutInflater inflater;
    /**
     * Shared target of the overlay methods. Each show call reassigns it to the current page's
     * view, and the delayed restore in waitAndHideOverlays reads it only when it runs, not when it
     * was scheduled.
     */
    private ImageViewTouch imageView;
    private PdfViewPager owner;

    /**
     * Set by showAllOverlays and cleared only by the posted restore, so taps that find no overlay
     * do nothing while the all-overlays view is up.
     */
    private boolean overlaysEnabled;
    private static final String BUTTON_OVERLAY_TYPE = "button_overlay_type";
    /**
     * Picks which half of a double page receives the single overlay in scrollAndShowOverlay; set
     * by the owner's show calls.
     */
    private boolean isPageFirstInDoublePage;

    public PdfPageAdapter(Context context, PageLoader pageLoader, PdfViewPager owner) {
        inflater = LayoutInflater.from(context);
        this.pageLoader = pageLoader;
        this.owner = owner;
    }

    /**
     * Tells the owner which view is current each time the pager settles, so the owner sees the
     * view the user is looking at.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        owner.setCurrentView((View) object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * In double-page mode positions are indices of page pairs, not single pages; the other methods
     * turn a pair index back into its left page number with toSinglePageNumber.
     */
    @Override
    public int getCount() {
        return owner.isDoublePage() ? PageNumberUtil.toDoublePageCount(pageLoader.getPdfCatalog().getPageCount()) : pageLoader.getPdfCatalog().getPageCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated without attaching to the container, because addView below attaches it once
        // setup is done.
        ImageViewTouch imageView = (ImageViewTouch) inflater.inflate(R.layout.pager_item_pdf_page, container, false);

        // Taps are only handled when the owner has an overlay source; the listener keeps the
        // source it was given here.
        if (owner.getOverlayDataSource() != null) {
            imageView.setOnTapListener(new PageTapListener(imageView, position, owner.getOverlayDataSource()));
        }

        imageView.setOnScaleListener(new PageScaleListener(imageView, position));
        // getCurrentImageViewTouch compares this tag with the owner's current item to find the
        // visible page, so it has to hold the position as an Integer.
        imageView.setTag(Integer.valueOf(position));

        // Starts with a low-quality render; a later pinch that ends calls displayPage again with
        // NORMAL or HIGH.
        pageLoader.displayPage(imageView, position, owner.isDoublePage(), ImageQuality.LOW);

        container.addView(imageView, 0);
        return imageView;
    }

    /**
     * Updates the owner's active state and the render quality of a single page view after pinch
     * zooming.
     */
    private class PageScaleListener implements ImageViewTouch.OnPageScaleListener {

        private ImageViewTouch imageView;
        private int pageNumber;

        private PageScaleListener(ImageViewTouch imageView, int pageNumber) {
            this.imageView = imageView;
            this.pageNumber = pageNumber;
        }

        @Override
        public void onScaleBegin() {
            // The owner is deactivated for the whole pinch; onScaleEnd decides whether it becomes
            // active again.
            owner.deactivate();
        }

        @Override
        public void onScaleEnd(float scale) {
            // The owner stays deactivated only while the page is zoomed past fitted size; a scale
            // of exactly 1 or less reactivates it.
            if (scale > 1) {
                owner.deactivate();
            } else {
                owner.activate();
            }

            ImageQuality neededQualityNew;
            // Example: if the configured minimum were 2, a pinch ending at 1.5 asks for NORMAL and
            // one ending at 2.0 asks for HIGH, since only values below the minimum count as
            // normal.
            if (scale < PdfViewConfiguration.getInstance().getMinPageZoomForHighQuality()) {
                neededQualityNew = ImageQuality.NORMAL;
            } else {
                neededQualityNew = ImageQuality.HIGH;
            }
            // A re-render is requested after every pinch, even when the quality is the same as
            // before.
            pageLoader.displayPage(imageView, pageNumber, owner.isDoublePage(), neededQualityNew);
        }
    }

    /**
     * Resolves single taps on one page view into an overlay hit or a request to show all overlays.
     */
    private class PageTapListener implements ImageViewTouch.OnPageTapListener {

        private ImageViewTouch imageView;
        private int pageNumber;
        private OverlayDataSource overlayDataSource;

        private PageTapListener(ImageViewTouch imageView, int pageNumber, OverlayDataSource overlayDataSource) {
            this.imageView = imageView;
            this.pageNumber = pageNumber;
            this.overlayDataSource = overlayDataSource;
        }

        @Override
        public void onSingleTap(float x, float y) {

            // A null result covers both a tap on no overlay and a page whose drawable is not
            // rendered yet; both paths lead to showAllOverlays.
            Overlayable overlay = findOverlayForCoordinates(x, y);
            if (overlay == null) {
                showAllOverlays();
            } else {
                // The owner gets the raw screen coordinates of the tap together with the overlay
                // that was hit.
                owner.onTapListener.onSingleTap(x, y, overlay);
            }
        }

        /**
         * Converts screen coordinates into the catalog's page coordinate space and returns the
         * first overlay in list order that contains them, or null.
         */
        private Overlayable findOverlayForCoordinates(float x, float y) {

            // Get full page width/height (e.g. for double pages)
            float divider;
            // In double-page mode the bitmap holds two pages side by side, so half its width is
            // the width of one page.
            if (owner.isDoublePage()) {
                divider = 2.0f;
            } else {
                divider = 1.0f;
            }
            float pageBitmapWidth;
            float pageBitmapHeight;
            if (imageView.getDrawable() != null) {
                pageBitmapWidth = imageView.getDrawable().getIntrinsicWidth() / divider;
                pageBitmapHeight = imageView.getDrawable().getIntrinsicHeight();
            } else {
                // The overlays will only be shown when rendering is completed. If the drawable is still null at this time, completely abort to show the overlays
                return null;
            }

            // Factors from bitmap pixels to catalog units. Example: catalog width 600 and a
            // 2400-pixel double-page bitmap give 1200 per page, so resultXScale is 0.5.
            float resultXScale = pageLoader.getPdfCatalog().getWidth() / pageBitmapWidth;
            float resultYScale = pageLoader.getPdfCatalog().getHeight() / pageBitmapHeight;

            // Get actual x/y coords of tap on the current page
            float[] matrixValues = new float[9];
            Matrix imageMatrix = imageView.getImageMatrix();
            imageMatrix.getValues(matrixValues);
            // Undoes the view's translation and scale (rotation and skew are not taken into
            // account) to get bitmap pixels. Example: tap at x 500, translation 100, scale 2 gives
            // 200.
            float xReal = (x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
            float yReal = (y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];

            // Scale to recalculated PDF size
            float xReal2 = xReal * resultXScale;
            float yReal2 = yReal * resultYScale;

            // In case we are in double mode, we have to check which page of the 2 displayed ones has been touched

            // Page shown first in the double page mode, or normal mode
            int newPageNumber;
            // The pair index is turned into the left page's number; a hit past one page width
            // moves to the right page below.
            if (owner.isDoublePage()) {
                newPageNumber = PageNumberUtil.toSinglePageNumber(pageNumber, true);
            } else {
                newPageNumber = pageNumber;
            }

            // In double-page mode a tap past one page width lies on the right page of the pair. A
            // tap exactly at the width stays on the left page.
            if (owner.isDoublePage() && xReal2 > pageLoader.getPdfCatalog().getWidth()) {
                // Correct page number
                newPageNumber += 1;
                // Correct x coordinate
                xReal2 = xReal2 - pageLoader.getPdfCatalog().getWidth();
            }

            // Overlays without an id description are rectangles tested with strict bounds, so a
            // tap exactly on an edge misses; overlays with one are buttons whose size comes from
            // the owner's stored static image size.
            List<? extends Overlayable> overlays = overlayDataSource.getOverlaysByPageNumber(newPageNumber);
            for (Overlayable overlay : overlays) {
                if (overlay.getOverlayIdDescr() == null) {
                    if (xReal2 > overlay.getX1() && xReal2 < overlay.getX2() && yReal2 > overlay.getY1() && yReal2 < overlay.getY2()) {
                        return overlay;
                    }
                } else {
                    // Button size is stored in bitmap pixels and scaled into catalog units here.
                    // Example: width 48, resultXScale 0.5, X1 100 gives a right edge at 124.
                    float x2 = owner.getStaticImageWidth() * resultXScale + overlay.getX1();
                    float y2 = owner.getStaticImageHeight() * resultYScale + overlay.getY1();
                    if (xReal2 > overlay.getX1() && yReal2 > overlay.getY1() && xReal2 < x2 && yReal2 < y2) {
                        return overlay;
                    }
                }
            }

            return null;
        }
    }

    /**
     * instantiateItem returns the view itself as the page key, so identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Greys the current page and draws every overlay of the shown page or page pair on top of it,
     * then starts the timed restore.
     */
    private void showAllOverlays() {

        imageView = getCurrentImageViewTouch();
        int pageNumber = owner.getCurrentItem();

        if (!overlaysEnabled) {
            overlaysEnabled = true;

            Drawable imageViewDrawable = imageView.getDrawable();
            FastBitmapDrawable drawable = null;
            // When overlays are already layered over the bitmap, the bitmap is taken back from
            // layer 0, so new layers are built on the plain page rather than nested.
            if (imageViewDrawable instanceof LayerDrawable) {
                drawable = (FastBitmapDrawable) ((LayerDrawable) imageViewDrawable).getDrawable(0); //bitmap always first layer
            } else {
                drawable = (FastBitmapDrawable) imageView.getDrawable();
            }

            if (drawable != null && drawable.getBitmap() != null) {

                // In double-page mode the right page's overlays come from the page number one
                // above the left page.
                if (owner.isDoublePage()) {
                    int pageNumberLeft = PageNumberUtil.toSinglePageNumber(pageNumber, true);
                    List<? extends Overlayable> overlaysLeftPage = owner.getOverlayDataSource().getOverlaysByPageNumber(pageNumberLeft);
                    List<? extends Overlayable> overlaysRightPage = owner.getOverlayDataSource().getOverlaysByPageNumber(pageNumberLeft + 1);
                    imageView.setImageDrawable(createOverlaysDrawable(drawable, overlaysLeftPage, overlaysRightPage), false, null, -1f);
                } else {
                    List<? extends Overlayable> overlays = owner.getOverlayDataSource().getOverlaysByPageNumber(pageNumber);
                    imageView.setImageDrawable(createOverlaysDrawable(drawable, overlays, Collections.emptyList()), false, null, -1f);
                }

                // The restore uses this bitmap drawable to clear the grey filter and to check
                // whether the bitmap was recycled.
                waitAndHideOverlays(drawable);
            } else {
                Log.e(TAG, "TouchimageView doesn't contain a bitmap");
            }
        }
    }


    /**
     * Entry point for the owner to show one overlay on the current page; the flag chooses the left
     * or right half of a double page.
     */
    protected void showAndHideOverlay(Overlayable overlay, boolean isPageFirstInDoublePage) {
        this.isPageFirstInDoublePage = isPageFirstInDoublePage;
        imageView = getCurrentImageViewTouch();
        scrollAndShowOverlay(overlay);
    }

    /**
     * Does nothing while the view already shows a LayerDrawable, so it does not stack onto a
     * visible overlay layer.
     */
    private void scrollAndShowOverlay(final Overlayable overlay) {
        if (!(imageView.getDrawable() instanceof LayerDrawable)) {
            final FastBitmapDrawable drawable = (FastBitmapDrawable) imageView.getDrawable();
            if (drawable == null) {
                // With no rendered bitmap yet, waits for PageLoader to finish rendering and then
                // tries again.
                pageLoader.setDisplayPdfPageListener(new PageLoader.DisplayPdfPageListener() {
                    @Override
                    public void onComplete() {
                        // Cleared before retrying so the listener runs only once; the retry
                        // registers a fresh one if there is still no drawable.
                        pageLoader.setDisplayPdfPageListener(null);
                        scrollAndShowOverlay(overlay);
                    }

                    @Override
                    public void onCanceled(int pageNumber) {
                        // A cancelled render drops the request; the overlay is not shown.
                        pageLoader.setDisplayPdfPageListener(null);
                    }
                });
            } else {
                List<Overlayable> overlays = new ArrayList<>();
                overlays.add(overlay);

                if (!owner.isDoublePage()) {
                    // The page is zoomed back to its fitted size first, so the scroll distances
                    // below come from the matrix at that scale.
                    imageView.zoomTo(1f, 10);

                    // Bitmap height in pixels; resultYScale converts catalog units into it by
                    // division.
                    float pageBitmapHeight = imageView.getDrawable().getIntrinsicHeight();

                    float resultYScale = pageLoader.getPdfCatalog().getHeight() / pageBitmapHeight;

                    // Get actual x/y coords of overlay
                    Matrix matrixOverlay = imageView.getImageMatrix();
                    float[] matrixValuesOverlay = new float[9];
                    matrixOverlay.getValues(matrixValuesOverlay);

                    // Equals bitmap height times on-screen scale. Example: a 2000-pixel bitmap at
                    // scale 0.5 is 1000 pixels tall on screen.
                    float heightBitmapOnScreen = (pageLoader.getPdfCatalog().getHeight() * matrixValuesOverlay[Matrix.MSCALE_Y]) / resultYScale;
                    // The overlay's top edge in screen pixels: Y1 is turned into bitmap pixels,
                    // scaled, then shifted by the translation.
                    float scrollByYFromTop = (overlay.getY1() * matrixValuesOverlay[Matrix.MSCALE_Y]) / resultYScale + matrixValuesOverlay[Matrix.MTRANS_Y];
                    // How far the bottom of the bitmap reaches past the bottom edge of the view.
                    float scrollByYFromBottom = (heightBitmapOnScreen - imageView.getHeight()) + matrixValuesOverlay[Matrix.MTRANS_Y];

                    // Scroll to overlay
                    float scrollBy = scrollByYFromTop <= scrollByYFromBottom ? -scrollByYFromTop : -scrollByYFromBottom;
                    // Only vertical scrolling; a scroll of zero leaves the page where it is.
                    imageView.scrollByXY(0f, scrollBy, 200);

                    // Show overlay
                    imageView.setImageDrawable(createOverlaysDrawable(drawable, overlays, Collections.emptyList()), false, null, -1f);
                } else {
                    // Double pages are not scrolled; the overlay goes into the left or right list,
                    // and the right list is shifted by half the bitmap width.
                    if (isPageFirstInDoublePage) {
                        imageView.setImageDrawable(createOverlaysDrawable(drawable, overlays, Collections.emptyList()), false, null, -1f);
                    } else {
                        imageView.setImageDrawable(createOverlaysDrawable(drawable, Collections.emptyList(), overlays), false, null, -1f);
                    }
                }

                // Each call starts its own timer thread; nothing cancels an earlier one.
                waitAndHideOverlays(drawable);
            }
        }
    }

    /**
     * Entry point for the owner to show the static button images of the current page or page pair.
     */
    protected void showButtonOverlay(boolean isPageFirstInDoublePage) {
        this.isPageFirstInDoublePage = isPageFirstInDoublePage;
        imageView = getCurrentImageViewTouch();
        showStaticButtonOverlay();
    }

    /**
     * Draws only overlays that have an id description, without the grey filter and without a timed
     * restore, so the buttons stay until the drawable is replaced.
     */
    private void showStaticButtonOverlay() {
        int pageNumber = owner.getCurrentItem();
        Drawable imageViewDrawable = imageView.getDrawable();
        FastBitmapDrawable drawable = null;
        if (imageViewDrawable instanceof LayerDrawable) {
            drawable = (FastBitmapDrawable) ((LayerDrawable) imageViewDrawable).getDrawable(0); //bitmap always first layer
        } else {
            drawable = (FastBitmapDrawable) imageViewDrawable;
        }

        if (drawable != null) {

            if (owner.isDoublePage()) {
                int pageNumberLeft = PageNumberUtil.toSinglePageNumber(pageNumber, true);
                List<? extends Overlayable> overlaysLeftPage = owner.getOverlayDataSource().getOverlaysByPageNumber(pageNumberLeft);
                List<? extends Overlayable> overlaysRightPage = owner.getOverlayDataSource().getOverlaysByPageNumber(pageNumberLeft + 1);
                List<Overlayable> buttonsLeftPage = new ArrayList<>();
                List<Overlayable> buttonsRightPage = new ArrayList<>();

                for (Overlayable overlay : overlaysLeftPage) {
                    if (overlay.getOverlayIdDescr() != null) {
                        buttonsLeftPage.add(overlay);
                    }
                }
                for (Overlayable overlay : overlaysRightPage) {
                    if (overlay.getOverlayIdDescr() != null) {
                        buttonsRightPage.add(overlay);
                    }
                }
                imageView.setImageDrawable(createStaticButtonOverlay(drawable, buttonsLeftPage, buttonsRightPage), false, null, -1f);
            } else {
                List<? extends Overlayable> overlays = owner.getOverlayDataSource().getOverlaysByPageNumber(pageNumber);
                List<Overlayable> buttons = new ArrayList<>();
                for (Overlayable overlay : overlays) {
                    if (overlay.getOverlayIdDescr() != null) {
                        buttons.add(overlay);
                    }
                }
                imageView.setImageDrawable(createStaticButtonOverlay(drawable, buttons, Collections.emptyList()), false, null, -1f);
            }
        } else {
            // Same deferred retry as in scrollAndShowOverlay: it runs once after rendering
            // completes and is dropped on cancel.
            pageLoader.setDisplayPdfPageListener(new PageLoader.DisplayPdfPageListener() {
                @Override
                public void onComplete() {
                    pageLoader.setDisplayPdfPageListener(null);
                    showStaticButtonOverlay();
                }

                @Override
                public void onCanceled(int pageNumber) {
                    pageLoader.setDisplayPdfPageListener(null);
                }
            });
        }
    }

    /**
     * Builds a LayerDrawable with the bitmap in layer 0 and one button image per overlay.
     * Left-page buttons go first and right-page buttons next, in the same order as the inset
     * loops.
     */
    private LayerDrawable createStaticButtonOverlay(FastBitmapDrawable image, List<Overlayable> overlaysLeftPage, List<Overlayable> overlaysRightPage) {
        int imageWidth = image.getBitmap().getWidth();
        int imageHeight = image.getBitmap().getHeight();

        int buttonPaddingLeft;
        int buttonPaddingTop;
        int buttonPaddingRight;
        int buttonPaddingBottom;

        int distX;

        int buttonHeight = 0;
        int buttonWidth = 0;

        // The inverse of the tap listener's factor: bitmap pixels per catalog unit, used for x as
        // well. Example: a 2000-pixel bitmap over catalog height 1000 gives 2.
        float resultYScale = imageHeight / (float) pageLoader.getPdfCatalog().getHeight();

        // Initialize with size of bitmap (layer 0), add a layer for each overlay
        int numberOfLayers = overlaysLeftPage.size() + overlaysRightPage.size() + 1;
        Drawable[] layers = new Drawable[numberOfLayers];
        // Add bitmap as first layer
        layers[0] = image;
        // Create drawables for overlays
        for (int i = 1; i < layers.length; i++) {
            // A fresh drawable is decoded per layer from the owner's path, and the size of the
            // last one is stored on the owner for the tap hit test.
            Drawable buttonDrawable = Drawable.createFromPath(owner.getStaticButtonPath());
            layers[i] = buttonDrawable;
            buttonWidth = buttonDrawable.getIntrinsicWidth();
            buttonHeight = buttonDrawable.getIntrinsicHeight();
            owner.setStaticImageWidth(buttonWidth);
            owner.setStaticImageHeight(buttonHeight);


        }
        LayerDrawable ld = new LayerDrawable(layers);
        // The id lets the restore find the plain bitmap again with findDrawableByLayerId.
        ld.setId(0, R.id.bitmap_id);

        // One layer is already filled with the bitmap
        ld.setLayerInset(0, 0, 0, 0, 0);
        int layerIndex = 1;

        // Place layer for each overlay at correct coordinates
        if (overlaysLeftPage.size() > 0) {
            for (Overlayable overlay : overlaysLeftPage) {
                // Left and top insets place the button; the right and bottom insets are the rest
                // of the bitmap, so the layer is exactly the button's size. Example: width 2000,
                // X1 100, scale 2, button 48 gives left 200 and right 1752.
                buttonPaddingLeft = (int) (overlay.getX1() * resultYScale);
                buttonPaddingTop = (int) (overlay.getY1() * resultYScale);

                buttonPaddingRight = (int) (imageWidth - (((overlay.getX1() * resultYScale) + buttonWidth)));
                buttonPaddingBottom = (int) (imageHeight - ((overlay.getY1() * resultYScale) + buttonHeight));

                ld.setLayerInset(layerIndex, buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight, buttonPaddingBottom);

                layerIndex++;
            }
        }

        // Right-page buttons are shifted by half the bitmap width; in single-page mode their list
        // is empty and the shift is not used.
        distX = imageWidth / 2;
        if (overlaysRightPage.size() > 0) {
            for (Overlayable overlay : overlaysRightPage) {
                buttonPaddingLeft = (int) (overlay.getX1() * resultYScale + distX);
                buttonPaddingTop = (int) (overlay.getY1() * resultYScale);

                buttonPaddingRight = (int) (imageWidth - (((overlay.getX1() * resultYScale) + distX + buttonWidth)));
                buttonPaddingBottom = (int) (imageHeight - ((overlay.getY1() * resultYScale) + buttonHeight));

                ld.setLayerInset(layerIndex, buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight, buttonPaddingBottom);

                layerIndex++;
            }
        }
        return ld;
    }

    /**
     * Builds the greyed all-overlays drawable: layer 0 is the bitmap, then one layer per overlay,
     * left page first, either a button image or a filled, outlined box.
     */
    private LayerDrawable createOverlaysDrawable(FastBitmapDrawable image, List<? extends Overlayable> overlaysLeftPage, List<? extends Overlayable> overlaysRightPage) {

        // Make image grey in order to see overlays better
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        // The filter is set on the passed bitmap drawable itself, so it also greys layer 0;
        // waitAndHideOverlays clears it again.
        image.setColorFilter(new ColorMatrixColorFilter(matrix));

        int imageWidth = image.getBitmap().getWidth();
        int imageHeight = image.getBitmap().getHeight();

        int buttonPaddingLeft;
        int buttonPaddingTop;
        int buttonPaddingRight;
        int buttonPaddingBottom;

        int distX;

        // Insets are computed after every layer is created, so every button is placed using the
        // size of the last button image loaded.
        int buttonHeight = 0; //default value, if no button is in page number set to zero
        int buttonWidth = 0;

        float resultYScale = imageHeight / (float) pageLoader.getPdfCatalog().getHeight();

        // Initialize with size of bitmap (layer 0), add a layer for each overlay
        int numberOfLayers = overlaysLeftPage.size() + overlaysRightPage.size() + 1;
        Drawable[] layers = new Drawable[numberOfLayers];
        // Add bitmap as first layer
        layers[0] = image;
        int layerIndex = 1;
        for (int i = 0; i < overlaysLeftPage.size(); i++) {
            if (overlaysLeftPage.get(i).getOverlayIdDescr() != null) {
                Drawable buttonDrawable = Drawable.createFromPath(owner.getStaticButtonPath());
                layers[layerIndex++] = buttonDrawable;
                buttonWidth = buttonDrawable.getIntrinsicWidth();
                buttonHeight = buttonDrawable.getIntrinsicHeight();
            } else {
                GradientDrawable boxDrawable = new GradientDrawable();
                // Box colours come from the configuration; Color.parseColor throws
                // IllegalArgumentException for a string it cannot parse.
                boxDrawable.setColor(Color.parseColor(PdfViewConfiguration.getInstance().getOverlayFillColor()));
                boxDrawable.setStroke(2, Color.parseColor(PdfViewConfiguration.getInstance().getOverlayBorderColor()));
                layers[layerIndex++] = boxDrawable;
            }
        }
        for (int i = 0; i < overlaysRightPage.size(); i++) {
            if (overlaysRightPage.get(i).getOverlayIdDescr() != null) {
                Drawable buttonDrawable = Drawable.createFromPath(owner.getStaticButtonPath());
                layers[layerIndex++] = buttonDrawable;
                buttonWidth = buttonDrawable.getIntrinsicWidth();
                buttonHeight = buttonDrawable.getIntrinsicHeight();
            } else {
                GradientDrawable boxDrawable = new GradientDrawable();
                boxDrawable.setColor(Color.parseColor(PdfViewConfiguration.getInstance().getOverlayFillColor()));
                boxDrawable.setStroke(2, Color.parseColor(PdfViewConfiguration.getInstance().getOverlayBorderColor()));
                layers[layerIndex++] = boxDrawable;
            }
        }
        LayerDrawable ld = new LayerDrawable(layers);
        ld.setId(0, R.id.bitmap_id);

        // The inset loops walk the same lists in the same order as the layer loops, so layer index
        // k + 1 matches the k-th overlay.
        layerIndex = 0;
        // First layer has bitmap, don't change inset
        ld.setLayerInset(layerIndex++, 0, 0, 0, 0);

        for (Overlayable overlay : overlaysLeftPage) {
            int leftDist = (int) (overlay.getX1() * resultYScale);
            int topDist = (int) (overlay.getY1() * resultYScale);

            if (overlay.getOverlayIdDescr() != null) {
                buttonPaddingRight = (int) (imageWidth - (((overlay.getX1() * resultYScale) + buttonWidth)));
                buttonPaddingBottom = (int) (imageHeight - ((overlay.getY1() * resultYScale) + buttonHeight));
            } else {
                // Boxes span X1 to X2 and Y1 to Y2. Example: X1 10, X2 60, scale 2, width 2000
                // gives left 20 and right 1880, a box 100 pixels wide.
                buttonPaddingRight = (int) (imageWidth - (overlay.getX2() * resultYScale));
                buttonPaddingBottom = (int) (imageHeight - ((overlay.getY2() * resultYScale)));
            }

            ld.setLayerInset(layerIndex++, leftDist, topDist, buttonPaddingRight, buttonPaddingBottom);
        }

        // Half the bitmap width, the left edge of the right page in double-page mode.
        distX = imageWidth / 2;
        for (Overlayable overlay : overlaysRightPage) {
            buttonPaddingLeft = (int) (overlay.getX1() * resultYScale + distX);
            buttonPaddingTop = (int) (overlay.getY1() * resultYScale);

            if (overlay.getOverlayIdDescr() != null) {
                buttonPaddingRight = (int) (imageWidth - (((overlay.getX1() * resultYScale) + distX + buttonWidth)));
                buttonPaddingBottom = (int) (imageHeight - ((overlay.getY1() * resultYScale) + buttonHeight));
            } else {
                buttonPaddingRight = (int) (imageWidth - (((overlay.getX2() * resultYScale) + distX)));
                buttonPaddingBottom = (int) (imageHeight - ((overlay.getY2() * resultYScale)));
            }

            ld.setLayerInset(layerIndex++, buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight, buttonPaddingBottom);
        }
        return ld;
    }

    /**
     * Finds the instantiated view whose position tag equals the owner's current item; returns null
     * if that position has no view yet. Every child is cast to ImageViewTouch.
     */
    private ImageViewTouch getCurrentImageViewTouch() {
        ImageViewTouch imageView = null;
        int curPageNumber = owner.getCurrentItem();
        for (int i = 0; i < owner.getChildCount(); i++) {
            imageView = (ImageViewTouch) owner.getChildAt(i);
            // Get position of imageview by its tag
            int viewPageNumber = (int) imageView.getTag();
            if (curPageNumber == viewPageNumber) {
                return imageView;
            }
        }

        return null;
    }


    /**
     * Waits the configured timeout on a background thread, then does the restore on the owner's UI
     * thread, because views may only be changed there.
     */
    private void waitAndHideOverlays(final FastBitmapDrawable drawable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // SystemClock.sleep takes milliseconds and ignores interrupts.
                SystemClock.sleep(PdfViewConfiguration.getInstance().getShowOverlaysTimeout());

                owner.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled bitmap is not drawn again; then only the flag reset and the
                        // notification below run.
                        if (!drawable.getBitmap().isRecycled()) {
                            drawable.clearColorFilter();
                            // imageView is read when this runs, so it is the view chosen by the
                            // most recent show call. It may show the plain bitmap again by now.
                            if (imageView.getDrawable() instanceof LayerDrawable) {
                                LayerDrawable curLD = (LayerDrawable) imageView.getDrawable();

                                imageView.setImageDrawable(
                                        curLD.findDrawableByLayerId(R.id.bitmap_id), false, null, -1f);
                            }
                        }
                        // Reset whether or not the page was restored, so the next tap that finds
                        // no overlay can show overlays again.
                        overlaysEnabled = false;
                        PageLoader.RenderedPdfPageListener renderedPageListener = owner.getRenderedPdfPageListener();
                        if (renderedPageListener != null) {
                            // The owner's render listener is told once the page is back to its
                            // plain bitmap, or the restore was skipped.
                            renderedPageListener.onRenderedPdfPage();
                        }
                    }
                });
            }
        }).start();
    }

}
