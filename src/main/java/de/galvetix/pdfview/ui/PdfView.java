/*
 * A compound view that inflates a layout holding a page pager, a thumbnail gallery and a backdrop
 * view, and keeps the pager and gallery in step. initialize gives the pager a PageLoader and
 * chooses a gallery adapter by thumbnails type. Tapping a thumbnail moves the pager to that page,
 * and selecting a page moves the gallery selection. The shared thumbClicked flag stops one from
 * feeding back into the other. setThumbnailsMode places the gallery below the pager, flips it in
 * as an overlay, or flips it out, and most other public methods pass straight through to the
 * pager.
 */
package de.galvetix.pdfview.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.galvetix.pdfview.R;
import de.galvetix.pdfview.common.PageNumberUtil;
import de.galvetix.pdfview.common.ThumnailsMode;
import de.galvetix.pdfview.pdf.PageLoader;
import de.galvetix.pdfview.pdf.PdfCatalog;
import de.galvetix.pdfview.pdf.overlay.OverlayDataSource;
import de.galvetix.pdfview.pdf.overlay.Overlayable;
import de.galvetix.pdfview.thumnails.ColorsPdfThumbnails;
import de.galvetix.pdfview.thumnails.PdfThumbnails;
import de.galvetix.pdfview.thumnails.SectionedPdfThumbnails;
import de.galvetix.pdfview.thumnails.ThumbnailsType;
import de.galvetix.pdfview.ui.custom.Flip3dAnimation;
import de.galvetix.pdfview.ui.pdf.PdfViewPager;
import de.galvetix.pdfview.ui.thumbnails.ColorsThumbsAdapter;
import de.galvetix.pdfview.ui.thumbnails.SectionedThumbsAdapter;
import de.galvetix.pdfview.ui.thumbnails.ThumbsAdapter;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

public class PdfView extends RelativeLayout {
	/**
	 * Length in milliseconds of both the show flip and the hide flip.
	 */
	private static final int THUMBS_FLIP_DURATION = 300;
	/**
	 * Only setThumbnailsMode applies a mode to the views, so until its first call this OVERLAY
	 * value is just what getThumbnailsMode reports.
	 */
	private ThumnailsMode thumnailsMode = ThumnailsMode.OVERLAY;
	private Gallery thumbnailGallery;
	private View thumbnailsView;
	private PdfViewPager pager;
	private Flip3dAnimation showThumbsAnimation;
	private Flip3dAnimation hideThumbsAnimation;
	/**
	 * Fixed sizes used only to build the flip animations, passed as width / 2 = 400 and height
	 * 232; the gallery's real size is never measured.
	 */
	private static int THUMBS_GALLERY_WIDTH = 800;
	private static int THUMBS_GALLERY_HEIGHT = 232;
	/**
	 * Set when a thumbnail tap changes the pager item, so that the next onPageSelected skips
	 * moving the gallery selection; that callback clears it again.
	 */
	private boolean thumbClicked;

	public PdfView(Context context) {
		super(context);
		init(context);
	}

	public PdfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PdfView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The layout must contain the pager, gallery and backdrop with these ids and types: a wrong
	 * type fails the cast, and a missing view leads to an exception on the listener calls below.
	 */
	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.comp_pdf_view, this, true);

		pager = (PdfViewPager) findViewById(R.id.pager);
		thumbnailGallery = (Gallery) findViewById(R.id.thumbnails);
		thumbnailsView = findViewById(R.id.thumbnails_view);

		// A no-op listener is wrapped so that gallery syncing works and the decorator has a
		// non-null delegate before any caller sets its own.
		pager.setOnPageChangeListener(new PageChangeListenerDecorator(
				new ViewPager.SimpleOnPageChangeListener()));

		thumbnailGallery.setOnItemClickListener(new OnThumbItemClickListener());
		// Tapping the backdrop behind the gallery hides the thumbnails.
		thumbnailsView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setThumbnailsMode(ThumnailsMode.HIDDEN);
			}
		});
	}

	/**
	 * pdfThumbnails must not be null, because its background color is read unconditionally. A null
	 * thumbnailsType makes the switch throw NullPointerException.
	 */
	public void initialize(PdfCatalog pdfCatalog,
			ThumbnailsType thumbnailsType, PdfThumbnails pdfThumbnails) {
		PageLoader pageLoader = PageLoader.getInstance(getContext(),
				pdfCatalog, pdfThumbnails);

		pager.setPageLoader(pageLoader);
		thumbnailGallery.setBackgroundColor(pdfThumbnails.getBackgroundColor());

		switch (thumbnailsType) {
		case SIMPLE:
			thumbnailGallery.setAdapter(new ThumbsAdapter(getContext(),
					pdfThumbnails));
			break;
		case SECTIONED:
			// SECTIONED checks the type and throws AssertionError with a message. COLOR only
			// casts, so a source of the wrong type fails there with ClassCastException.
			if (!(pdfThumbnails instanceof SectionedPdfThumbnails)) {
				throw new AssertionError("You must pass instance of "
						+ SectionedPdfThumbnails.class.getSimpleName()
						+ " for sectioned thumbnails type");
			}

			thumbnailGallery
					.setAdapter(new SectionedThumbsAdapter(getContext(),
							(SectionedPdfThumbnails) pdfThumbnails));
			break;
		case COLOR:
			thumbnailGallery.setAdapter(new ColorsThumbsAdapter(getContext(),
					(ColorsPdfThumbnails) pdfThumbnails));
			break;
		}
	}

	/**
	 * Shows the thumbnails as overlay and hides them 2000 ms after the call. The Handler binds to
	 * the calling thread's Looper, so call this from the UI thread.
	 */
	public void showThumbnailsAndView() {
		setThumbnailsMode(ThumnailsMode.OVERLAY);
		// Each call posts its own hide. If calls come less than 2000 ms apart, the first hide
		// still fires 2000 ms after the first call, and it fires even if another mode was set in
		// between.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setThumbnailsMode(ThumnailsMode.HIDDEN);
			}
		}, 2000);
	}

	/**
	 * Set page change listener.
	 * 
	 * @param listener
	 *            interface to be notified about current page has been changed.
	 *            It is wrapped by {@link PdfView} for selecting thumbnails by
	 *            page swiping.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// The listener must not be null, because the decorator calls it without a check. It
		// replaces the default no-op wrapper installed in init.
		pager.setOnPageChangeListener(new PageChangeListenerDecorator(listener));
	}

	public void setOnTapListener(PdfViewPager.OnTapListener onTapListener) {
		pager.setOnTapListener(onTapListener);
	}

	public void enableDoublePageMode() {
		pager.enableDoublePageMode();
	}

	public void disableDoublePageMode() {
		pager.disableDoublePageMode();
	}

	public boolean isDoublePageModeEnabled() {
		return pager.isDoublePage();
	}

	public void setOnPageRefreshedListener(
			PdfViewPager.OnPageRefreshedListener onPageRefreshedListener) {
		pager.setOnPageRefreshedListener(onPageRefreshedListener);
	}

	/**
	 * The mode is stored before the switch, so a null mode leaves the field null and then throws
	 * NullPointerException. BELOW runs no animation and does not touch the backdrop.
	 */
	public void setThumbnailsMode(ThumnailsMode mode) {
		thumnailsMode = mode;

		switch (mode) {
		case BELOW:
			thumbnailGallery.setVisibility(VISIBLE);

			// Pinning the pager's bottom edge above the gallery keeps pages from lying under the
			// thumbnails.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.ABOVE, R.id.thumbnails);
			pager.setLayoutParams(lp);

			break;
		case OVERLAY:
			// The show animation runs from 90 to 0, the reverse of HIDDEN's 0 to 90. Both use
			// pivot arguments 400 and 232, and each call builds a new animation object.
			showThumbsAnimation = new Flip3dAnimation(90, 0,
					THUMBS_GALLERY_WIDTH / 2, THUMBS_GALLERY_HEIGHT);
			showThumbsAnimation.setDuration(THUMBS_FLIP_DURATION);
			showThumbsAnimation.setInterpolator(new AccelerateInterpolator());

			thumbnailGallery.setAnimation(showThumbsAnimation);

			setThumbnailViewVisibility(VISIBLE);
			thumbnailGallery.setVisibility(VISIBLE);

			// Fresh parameters drop the ABOVE rule that BELOW may have set, so the pager fills the
			// parent again and the gallery overlaps it.
			lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			pager.setLayoutParams(lp);
			break;
		case HIDDEN:
			// HIDDEN leaves the pager's layout parameters as they are, so whatever BELOW or
			// OVERLAY last set stays in place.
			hideThumbsAnimation = new Flip3dAnimation(0, 90,
					THUMBS_GALLERY_WIDTH / 2, THUMBS_GALLERY_HEIGHT);
			hideThumbsAnimation.setDuration(THUMBS_FLIP_DURATION);
			hideThumbsAnimation.setInterpolator(new AccelerateInterpolator());

			thumbnailGallery.setAnimation(hideThumbsAnimation);

			setThumbnailViewVisibility(GONE);
			thumbnailGallery.setVisibility(GONE);

			break;
		}
	}

	// The thumbnails background view is only faded in landscape orientation
	private void setThumbnailViewVisibility(int visibility) {
		// Outside landscape, the backdrop's visibility is not changed at all, not just left
		// unanimated.
		if (isOrientationLandscape()) {
			// A fade from 1 to 0 is used for GONE and a fade from 0 to 1 for any other value, so
			// INVISIBLE also fades in, each over 500 ms.
			AlphaAnimation anim = visibility == GONE ? new AlphaAnimation(1f, 0f)
					: new AlphaAnimation(0f, 1f);
			anim.setDuration(500);
			thumbnailsView.setAnimation(anim);

			thumbnailsView.setVisibility(visibility);
		}
	}

	/**
	 * The number goes to the pager unchanged, with no single or double page conversion, unlike the
	 * thumbnail tap path.
	 */
	public void setCurrentPage(int pageNumber) {
		pager.setCurrentItem(pageNumber);
	}

	public void setOverlayDataSource(OverlayDataSource overlayDataSource) {
		pager.setOverlayDataSource(overlayDataSource);
	}

	public void showOverlayByXY(Overlayable overlay, boolean isPageFirstInDoublePage) {
		pager.showOverlayByXY(overlay, isPageFirstInDoublePage);
	}

	/**
	 * Overload that takes a path string instead of an Overlayable; both pass through to the pager.
	 */
	public void showOverlayByXY(String videoButtonPath, boolean isPageFirstInDoublePage) {
		pager.showOverlayByXY(videoButtonPath, isPageFirstInDoublePage);
	}

	public ThumnailsMode getThumbnailsMode() {
		return thumnailsMode;
	}

	/**
	 * Returns the raw pager index, not converted by PageNumberUtil the way onPageSelected converts
	 * it in double page mode.
	 */
	public int getCurrentPage() {
		return pager.getCurrentItem();
	}

	/**
	 * Turns a gallery position into a pager item, converting with PageNumberUtil in double page
	 * mode.
	 */
	private class OnThumbItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int pageNumber = position;
			if (pager.isDoublePage()) {
				pageNumber = PageNumberUtil.toDoublePageNumber(position);
			}

			// The flag is set before setCurrentItem, because onPageSelected can fire inside that
			// call and must skip re-selecting the gallery. The current page fires no
			// onPageSelected, so the flag stays clear for it.
			thumbClicked = pager.getCurrentItem() != pageNumber;
			// false turns off the smooth scroll animation, so the pager jumps straight to the
			// page.
			pager.setCurrentItem(pageNumber, false);
		}
	}

	/**
	 * Scroll events pass through unchanged. onPageSelected converts the index to a single page
	 * number in double page mode, moves the gallery unless a tap caused the change, and then calls
	 * the wrapped listener with the converted number.
	 */
	private class PageChangeListenerDecorator implements ViewPager.OnPageChangeListener {
		private ViewPager.OnPageChangeListener listener;

		public PageChangeListenerDecorator(ViewPager.OnPageChangeListener listener) {
			this.listener = listener;
		}

		public void onPageScrollStateChanged(int state) {
			listener.onPageScrollStateChanged(state);
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		public void onPageSelected(int pageNumber) {
			if (pager.isDoublePage()) {
				pageNumber = PageNumberUtil.toSinglePageNumber(pageNumber);
			}

			// Clearing the flag limits it to one selection, so later swipes and setCurrentPage
			// calls reach setSelection again.
			if (thumbClicked) {
				thumbClicked = false;
			} else {
				thumbnailGallery.setSelection(pageNumber);
			}

			listener.onPageSelected(pageNumber);
		}
	}

	/**
	 * Expects the pager's current view to be an ImageView whose drawable implements
	 * IBitmapDrawable. Otherwise a cast throws ClassCastException, and a null view or null
	 * drawable ends in NullPointerException.
	 */
	public Bitmap getCurrentPageBitmap() {
		return ((IBitmapDrawable) (((ImageView) pager.getCurrentView())
				.getDrawable())).getBitmap();
	}

	public PdfCatalog getPdfCatalog() {
		return pager.getPdfCatalog();
	}

	public void stop() {
		pager.stop();
	}

	/**
	 * Reads the configuration on each call, so the result follows rotation without caching.
	 */
	private boolean isOrientationLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public void setRenderedPdfPageListener(
			PageLoader.RenderedPdfPageListener renderedPdfPageListener) {
		pager.setRenderedPdfPageListener(renderedPdfPageListener);
	}

}
