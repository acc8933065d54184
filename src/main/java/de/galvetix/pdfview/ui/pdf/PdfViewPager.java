/*
 * Hosts PDF pages in a ViewPager whose adapter is a PdfPageAdapter fed by a PageLoader, and
 * redraws the current page once paging settles. setPageLoader must be called first: it installs an
 * internal page-change listener, the adapter and a deferred refresh, and refreshPages, stop,
 * getPdfCatalog and the loader listener accessors all dereference the loader. Page changes flow
 * through OnPdfPageChangeListener, which calls refreshPages and then forwards each event to any
 * listener set by callers. Double-page mode converts the current index with PageNumberUtil and
 * rebuilds the pages by re-setting the same adapter.
 */
package de.galvetix.pdfview.ui.pdf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.galvetix.pdfview.common.ImageQuality;
import de.galvetix.pdfview.common.PageNumberUtil;
import de.galvetix.pdfview.pdf.PageLoader;
import de.galvetix.pdfview.pdf.PdfCatalog;
import de.galvetix.pdfview.pdf.overlay.OverlayDataSource;
import de.galvetix.pdfview.pdf.overlay.Overlayable;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Shows the pdf files.
 */
public class PdfViewPager extends ViewPager {

	private PageLoader pageLoader;

	private OverlayDataSource overlayDataSource;
	private ViewPager.OnPageChangeListener externalPageChangeListener;
	private ViewPager.OnPageChangeListener internalPageChangeListener;

	/**
	 * Held weakly, so getCurrentView returns null once the view has been garbage-collected.
	 */
	private Reference<View> currentView;
	private OnPageRefreshedListener onPageRefreshedListener;

	OnTapListener onTapListener;

	/**
	 * While false, onInterceptTouchEvent returns false without consulting ViewPager, leaving
	 * touches to the child views.
	 */
	private boolean activated = true;
	private boolean showOverlaysOnSingleTap = false;
	private boolean doublePageMode = false;

	/**
	 * Set by the String overload of showOverlayByXY and only read back through
	 * getStaticButtonPath.
	 */
	private String staticButtonPath;

	/**
	 * Only stored and returned here; nothing in this class reads these dimensions.
	 */
	private int staticImageWidth;
	private int staticImageHeight;

	public PdfViewPager(Context context) {
		super(context);
	}

	public PdfViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Activates touch interception.
	 */
	public void activate() {
		activated = true;
	}

	/**
	 * Deactivates touch interception.
	 */
	public void deactivate() {
		activated = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (activated) {
			// An exception thrown by ViewPager's interception is swallowed, and the event is then
			// claimed by returning true.
			try {
				return super.onInterceptTouchEvent(event);
			} catch (Exception ignored) {
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Same handling as interception: an exception from ViewPager is dropped and the event is
		// reported as consumed.
		try {
			return super.onTouchEvent(event);
		} catch (Exception ignored) {
		}
		return true;
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		externalPageChangeListener = listener;
		// Once setPageLoader has installed the internal listener, the external one is only stored
		// and is reached through forwarding in OnPdfPageChangeListener, so both keep receiving
		// events.
		if (internalPageChangeListener == null) {
			super.setOnPageChangeListener(externalPageChangeListener);
		}
	}

	public void setPageLoader(PageLoader pageLoader) {
		this.pageLoader = pageLoader;
		// Replaces any listener registered directly before; an external listener set earlier is
		// still reached through forwarding.
		internalPageChangeListener = new OnPdfPageChangeListener();
		super.setOnPageChangeListener(internalPageChangeListener);
		setAdapter(new PdfPageAdapter(getContext(), pageLoader, this));
		// Posted so the refresh runs later on the UI thread, after the adapter's page views have
		// had a chance to be created.
		post(new Runnable() {
			@Override
			public void run() {
				refreshPages();
			}
		});
	}

	public void setOnTapListener(OnTapListener onTapListener) {
		this.onTapListener = onTapListener;
	}

	public OverlayDataSource getOverlayDataSource() {
		return overlayDataSource;
	}

	public void setOverlayDataSource(OverlayDataSource overlayDataSource) {
		this.overlayDataSource = overlayDataSource;
	}

	public boolean isShowOverlaysOnSingleTap() {
		return showOverlaysOnSingleTap;
	}

	public void enableDoublePageMode() {
		if (!doublePageMode) {
			doublePageMode = true;
			int curPageNumber = getCurrentItem();
			int newPageNumber = PageNumberUtil.toDoublePageNumber(getCurrentItem());
			// re-setting the adapter rebuilds the pages for the new mode
			setAdapter(getAdapter());
			setCurrentItem(newPageNumber, false);

			// When the converted index differs, the redraw is left to the page-change listener;
			// when it is unchanged, refreshPages is called directly so the current page is redrawn
			// for the new mode.
			if (newPageNumber == curPageNumber) {
				refreshPages();
			}
		}

	}

	public void disableDoublePageMode() {
		if (doublePageMode) {
			doublePageMode = false;
			int curPageNumber = getCurrentItem();
			int newPageNumber = PageNumberUtil.toSinglePageNumber(getCurrentItem());
			// re-setting the adapter rebuilds the pages for the new mode
			setAdapter(getAdapter());
			setCurrentItem(newPageNumber, false);

			// Same unchanged-index case as in enableDoublePageMode.
			if (newPageNumber == curPageNumber) {
				refreshPages();
			}
		}
	}

	public boolean isDoublePage() {
		return doublePageMode;
	}

	/**
	 * Gets the current view.
	 *
	 */
	public View getCurrentView() {
		return currentView.get();
	}

	/**
	 * Sets the current view.
	 *
	 */
	void setCurrentView(View currentView) {
		this.currentView = new WeakReference<View>(currentView);
	}

	/**
	 * Sets the listener which will be called if pages are reloaded.
	 *
	 * @param onPageRefreshedListener
	 */
	public void setOnPageRefreshedListener(OnPageRefreshedListener onPageRefreshedListener) {
		this.onPageRefreshedListener = onPageRefreshedListener;
	}

	public void setDisplayPdfPageListener(PageLoader.DisplayPdfPageListener displayPdfPageListener) {
		pageLoader.setDisplayPdfPageListener(displayPdfPageListener);
	}

	/**
	 * Loads only the child whose tag matches the current item; with item 4 and children tagged 3,
	 * 4 and 5, just the view tagged 4 is displayed, at NORMAL quality. Every child must be an
	 * ImageViewTouch carrying an Integer page tag. The refreshed listener fires with the current
	 * item even if no child matched.
	 */
	private void refreshPages() {
		final int curPageNumber = getCurrentItem();
		for (int i = 0; i < getChildCount(); i++) {
			ImageViewTouch imageView = (ImageViewTouch) getChildAt(i);
			int viewPageNumber = (Integer) imageView.getTag();
			if (curPageNumber == viewPageNumber) {
				pageLoader.displayPage(imageView, viewPageNumber, isDoublePage(), ImageQuality.NORMAL);
			}
		}
		if (onPageRefreshedListener != null) {
			onPageRefreshedListener.onPageRefreshed(curPageNumber);
		}
	}

	public void showOverlayByXY(Overlayable overlay, boolean isPageFirstInDoublePage) {

		// Builds a fresh PdfPageAdapter from the same loader and this pager, not the one returned
		// by getAdapter, and hands the overlay to it.
		PdfPageAdapter pdfPageAdapter = new PdfPageAdapter(getContext(), pageLoader, this);

		pdfPageAdapter.showAndHideOverlay(overlay, isPageFirstInDoublePage);

	}

	public void showOverlayByXY(String staticButtonPath, boolean isPageFirstInDoublePage) {

		this.staticButtonPath = staticButtonPath;
		PdfPageAdapter pdfPageAdapter = new PdfPageAdapter(getContext(), pageLoader, this);

		pdfPageAdapter.showButtonOverlay(isPageFirstInDoublePage);

	}

	public PdfCatalog getPdfCatalog() {
		return pageLoader.getPdfCatalog();
	}

	public void stop() {
		pageLoader.stop();
	}

	public String getStaticButtonPath() {
		return staticButtonPath;
	}

	public void setRenderedPdfPageListener(PageLoader.RenderedPdfPageListener renderedPdfPageListener) {
		pageLoader.setRenderedPdfPageListener(renderedPdfPageListener);
	}

	public PageLoader.RenderedPdfPageListener getRenderedPdfPageListener() {
		return pageLoader.getRenderedPdfPageListener();
	}

	public int getStaticImageWidth() {
		return staticImageWidth;
	}

	public void setStaticImageWidth(int staticImageWidth) {
		this.staticImageWidth = staticImageWidth;
	}

	public int getStaticImageHeight() {
		return staticImageHeight;
	}

	public void setStaticImageHeight(int staticImageHeight) {
		this.staticImageHeight = staticImageHeight;
	}

	private class OnPdfPageChangeListener implements OnPageChangeListener {

		/**
		 * Keeps the last scroll state so onPageSelected can tell a settled selection from one made
		 * mid-swipe.
		 */
		private int scrollState = ViewPager.SCROLL_STATE_IDLE;

		public void onPageSelected(int position) {
			// A selection made mid-swipe is not rendered here; rendering waits until
			// onPageScrollStateChanged reports IDLE.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				refreshPages();
			}
			if (externalPageChangeListener != null) {
				externalPageChangeListener.onPageSelected(position);
			}
		}

		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				refreshPages();
			}
			if (externalPageChangeListener != null) {
				externalPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		/**
		 * Scroll progress is only forwarded; it never triggers a refresh.
		 */
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (externalPageChangeListener != null) {
				externalPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}
	}

	public interface OnTapListener {
		void onSingleTap(float x, float y, Overlayable overlay);
	}

	public interface OnPageRefreshedListener {
		void onPageRefreshed(int pageNumber);
	}
}
