/*
 * Opens one catalog issue, chosen by the external id in the launching intent, and shows its PDF in
 * a PdfView with page thumbnails, tappable overlays read from the Page table, and toolbar buttons
 * defined by the issue settings. Landscape switches to double-page mode, where the view's page
 * index is a spread index; PageNumberUtil converts between spread and single-page numbers whenever
 * a page is stored, reported or restored. A State object is written in onPause and
 * onRetainCustomNonConfigurationInstance and read back in onCreate, so the open PDF, the current
 * page and the popup flags survive a rotation. Thumbnails, search, the table of contents and the
 * fade layer behind them are all closed through hidePopups and hideFadeView.
 */
package de.galvetix.dentaurum.dentalproducts.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.alretia.android.common.utils.UIUtils;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnCloseListener;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.j256.ormlite.dao.ForeignCollection;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.galvetix.dentaurum.dentalproducts.ActionListener;
import de.galvetix.dentaurum.dentalproducts.BookmarksActivity;
import de.galvetix.dentaurum.dentalproducts.InfoActivity;
import de.galvetix.dentaurum.dentalproducts.SearchActivity_;
import de.galvetix.dentaurum.dentalproducts.VideoActivity;
import de.galvetix.dentaurum.dentalproducts.WebViewActivity;
import de.galvetix.dentaurum.dentalproducts.db.Configuration;
import de.galvetix.dentaurum.dentalproducts.db.DatabaseHelper;
import de.galvetix.dentaurum.dentalproducts.db.base.OrmLiteBaseActivity;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueMetaDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.IssueSettingsDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.OverlayDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.PageDao;
import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueMeta;
import de.galvetix.dentaurum.dentalproducts.db.entity.IssueSettings;
import de.galvetix.dentaurum.dentalproducts.db.entity.Overlay;
import de.galvetix.dentaurum.dentalproducts.db.entity.Page;
import de.galvetix.dentaurum.dentalproducts.db.entity.TableOfContentsEntry;
import de.galvetix.dentaurum.dentalproducts.db.entity.ToolbarButton;
import de.galvetix.dentaurum.dentalproducts.db.masterdata.ToolbarButtonType;
import de.galvetix.dentaurum.dentalproducts.helper.CatalogAware;
import de.galvetix.dentaurum.dentalproducts.helper.OnPdfPageSelectedListener;
import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;
import de.galvetix.dentaurum.dentalproducts.pdf.CatalogUtil;
import de.galvetix.dentaurum.dentalproducts.ui.fragment.TableOfContentsFragment;
import de.galvetix.pdfview.PdfViewConfiguration;
import de.galvetix.pdfview.common.PageNumberUtil;
import de.galvetix.pdfview.common.ThumnailsMode;
import de.galvetix.pdfview.pdf.MuPdfCatalog;
import de.galvetix.pdfview.pdf.PageLoader;
import de.galvetix.pdfview.pdf.PdfCatalog;
import de.galvetix.pdfview.pdf.overlay.OverlayDataSource;
import de.galvetix.pdfview.pdf.overlay.Overlayable;
import de.galvetix.pdfview.thumnails.Section;
import de.galvetix.pdfview.thumnails.SectionImpl;
import de.galvetix.pdfview.thumnails.SectionedPdfThumbnails;
import de.galvetix.pdfview.thumnails.ThumbnailsType;
import de.galvetix.pdfview.ui.PdfView;
import de.galvetix.pdfview.ui.pdf.PdfViewPager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * getCurrentPage, which these interfaces require, always reports a single-page number, even while
 * the view shows spreads.
 */
public class BrowseCatalogActivity extends OrmLiteBaseActivity<DatabaseHelper> implements ActionListener,
		OnPdfPageSelectedListener, CatalogAware {

	private static final String TAG_FRAGMENT_TABLE_OF_CONTENTS = "TableOfContentsFragment";

	private static final String TAG = BrowseCatalogActivity.class.getSimpleName();

	/**
	 * Replaced in onCreate by the display width in pixels, so the value written here only holds
	 * until the first activity is created.
	 */
	private static int THUMBS_GALLERY_WIDTH = 800;
	private static int THUMBS_GALLERY_HEIGHT = 232;
	public static int ACTION_BAR_HEIGHT = 56;

	private static final int REQUEST_CODE_BOOKMARKS = 1;

	/**
	 * These defaults are replaced in onCreate by the issue settings' colours before they reach
	 * PdfViewConfiguration.
	 */
	private static String OVERLAY_FILL_COLOR = "#6616285b";
	private static String OVERLAY_BORDER_COLOR = "#AA16285b";

	/**
	 * issueItem supplies the unzip path; issue is the key for Page lookups, search queries and the
	 * title; settings supplies colours, deeplink prefix and toolbar buttons.
	 */
	private IssueMeta issueItem;
	private Issue issue;
	private IssueSettings settings;

	private PdfView pdfView;
	private TextView pageNumberView;
	private View fadeView;
	private View optionsButton;
	private TableOfContentsFragment tableOfContentsFragment;

	private SectionedPdfThumbnails thumbs;

	OverlayDao overlayDao;
	PageDao pageDao;

	private SearchView searchView;
	/**
	 * Set to true by every toolbar interaction; volatile makes each write visible to other
	 * threads.
	 */
	volatile boolean actionBarTouched;
	/**
	 * Readable database that the search adapter queries with raw SQL, including from its filter's
	 * background thread.
	 */
	SQLiteDatabase db;


	/**
	 * Must run on the UI thread, so the Timer task started in onCreate reaches it only through
	 * hideCatalogNameView.
	 */
	private Runnable hideCatalogRunnable = new Runnable() {

		@Override
		public void run() {
			catalogNameView.setVisibility(View.GONE);
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(500);
			catalogNameView.setAnimation(anim);
		}
	};
	/**
	 * Assigned only on the creation that shows the catalog name, which is also the only creation
	 * that schedules hideCatalogRunnable.
	 */
	private TextView catalogNameView;

	/**
	 * PdfView passes the single page number of a spread's left page. In double-page mode every
	 * spread after the first holds two pages: page 3 is labelled with 4 and 5, while page 0 shows
	 * just 1.
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int page) {
			if (state.doublePageMode && page > 0) {
				pageNumberView.setText(String.format(getString(R.string.label_double_page_number), (page + 1),
						(page + 2)));
			} else {
				pageNumberView.setText(String.valueOf(page + 1));
			}
		}
	};
	State state;
	PdfCatalog pdf;
	private View.OnClickListener onFadeViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BrowseCatalogActivity.this.onFadeViewClick(v);
		}
	};
	/**
	 * Toggles the action bar; hiding goes through hideToolbars, which also closes any open popups.
	 */
	private View.OnClickListener onOptionButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!getSupportActionBar().isShowing()) {
				BrowseCatalogActivity.this.showToolbars();
			} else {
				BrowseCatalogActivity.this.hideToolbars();
			}

		}
	};

	/**
	 * After a page renders, draws the video button image over the current page if that page has a
	 * video overlay. In double-page mode both pages of the spread are checked, and the loop
	 * returns on the first hit so the button is drawn once per spread.
	 */
	PageLoader.RenderedPdfPageListener renderedPdfPageListener = new PageLoader.RenderedPdfPageListener() {
		@Override
		public void onRenderedPdfPage() {
			if (state.doublePageMode) {
				// Spread index to left single page; i = 0 and 1 then check that page and the one
				// to its right.
				int curPageNumber = PageNumberUtil.toSinglePageNumber(pdfView.getCurrentPage());
				for(int i = 0; i < 2; i++) {
					if (hasVideoOverlay(curPageNumber + i)) {
						File videoImage = CatalogUtil.getResourceFile("videobutton.png");
						pdfView.showOverlayByXY(videoImage.getAbsolutePath(), true);
						return;
					}
				}
			} else {
				int pageNumber = pdfView.getCurrentPage();
				if (hasVideoOverlay(pageNumber)) {
					File videoImage = CatalogUtil.getResourceFile("videobutton.png");
					pdfView.showOverlayByXY(videoImage.getAbsolutePath(), true);
				}
			}
		}
	};

	/**
	 * Order matters: the issue and settings must load before the unzip path and colours are read,
	 * CatalogUtil must be initialised before any file lookups, and the PDF must be open before
	 * pdfView.initialize.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_catalog);

		db = getHelper().getReadableDatabase();
		final Bundle extra = getIntent().getExtras();

		// The same external id keys both the IssueMeta lookup and the Issue lookup.
		final String issueExternalId = extra
				.getString(Constants.Extras.ISSUE_META_EXTERNAL_ID);

		try {
			IssueDao issueDao = getHelper().getIssueDao();
			IssueSettingsDao issueSettingsDao = getHelper().getIssueSettingsDao();
			pageDao = getHelper().getPageDao();
			overlayDao = getHelper().getOverlayDao();

			IssueMetaDao issueMeta = getHelper().getIssueMetaDao();

			issueItem = issueMeta.findByExtId(issueExternalId);
			issue = issueDao.findByExternalId(issueExternalId);
			// refresh fills the settings object from its own row, so its colour, prefix and button
			// fields can be read below.
			settings = issue.settings;
			issueSettingsDao.refresh(settings);
		} catch (SQLException e) {
			Log.e(TAG, "Error while get DAO", e);
			Toast.makeText(this, R.string.toast_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		String path = Configuration.getInstance().getIssueUnzipPath(issueItem);

		// Runs before every CatalogUtil file lookup in this class: resource images, video files
		// and search thumbnails.
		CatalogUtil.init(new File(path), "");

		pdfView = (PdfView) findViewById(R.id.pdf_view);
		pageNumberView = (TextView) findViewById(R.id.page_number);
		fadeView = findViewById(R.id.fade_view);
		optionsButton = findViewById(R.id.options_button);

		// After a rotation the retained State brings back the open PdfCatalog and the
		// table-of-contents fragment, so the PDF is not reopened.
		Object retained = getLastCustomNonConfigurationInstance();
		if (retained != null) {
			state = (State) retained;
			pdf = state.pdfCatalog;
			tableOfContentsFragment = state.fragment;
		} else {
			state = new State();
			try {
				File base = new File(path);
				File file = new File(base, issue.pdfName);
				// If the PDF cannot be opened, the error is logged and the activity finishes
				// without further setup.
				pdf = MuPdfCatalog.open(file.getAbsolutePath());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				finish();
				return;
			}
			state.pdfCatalog = pdf;
		}

		// Recomputed on every creation instead of taken from the retained State. This works
		// because curPageNumber is stored as a single-page number, which the post below converts
		// to the new mode.
		state.doublePageMode = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;

		setTitle(issue.title);

		// get dynamic sizes of thumbnail view
		THUMBS_GALLERY_WIDTH = getResources().getDisplayMetrics().widthPixels;

		// Settings colours are pushed into the shared PdfViewConfiguration before the view is
		// initialised.
		OVERLAY_BORDER_COLOR = settings.borderColor;
		OVERLAY_FILL_COLOR = settings.fillColor;
		PdfViewConfiguration.getInstance().setOverlayBorderColor(OVERLAY_BORDER_COLOR);
		PdfViewConfiguration.getInstance().setOverlayFillColor(OVERLAY_FILL_COLOR);

		// Thumbnails are files in the issue's thumbnail folder, numbered from 1: page 0 maps to
		// the name formatted with 1. A single section spans every page.
		thumbs = new SectionedPdfThumbnails() {

			@Override
			public int getThumbnailCount() {
				return pdf.getPageCount();
			}

			@Override
			public File getPageThumbnail(int pageNumber) {
				Configuration conf = Configuration.getInstance();
				String path = conf.getIssueUnzipPath(issueItem);
				File baseDir = new File(path);
				File dir = new File(baseDir, Constants.THUMBS_DIR);
				return new File(dir, String.format(Constants.THUMBS_FILENAME_PATTERN, pageNumber + 1));
			}

			@Override
			public int getBackgroundColor() {
				return getResources().getColor(R.color.background);
			}

			@Override
			public List<Section> getSections() {
				List<Section> sections = new ArrayList<Section>();
				Section section = new SectionImpl(issue.title, R.color.background, pdf.getPageCount());
				sections.add(section);
				return sections;
			}
		};

		// Portrait keeps thumbnails under the page; landscape hides them until requested.
		if (!state.doublePageMode) {
			pdfView.setThumbnailsMode(ThumnailsMode.BELOW);
		} else {
			pdfView.setThumbnailsMode(ThumnailsMode.HIDDEN);
		}

		pdfView.initialize(pdf, ThumbnailsType.SECTIONED, thumbs);
		pdfView.setOnPageChangeListener(onPageChangeListener);
		pdfView.setOnTapListener(new PdfViewPager.OnTapListener() {

			@Override
			public void onSingleTap(float x, float y, Overlayable overlay) {

				// An overlay without an id description is a web link: the settings' deeplink
				// prefix is prepended to its url. The cast assumes the overlay came from the data
				// source set below. Otherwise the id description names a video file, which is
				// resolved and played.
				if (overlay.getOverlayIdDescr() == null) {
					String url = settings.deeplinkPrefix + ((Overlay) overlay).url;
					onWebLinkClick(url, null);
				} else {
					final String videoImageName = overlay.getOverlayIdDescr();
					final String videoPath = CatalogUtil.getVideoFile(videoImageName).getAbsolutePath();
					startVideoActivity(videoPath);

				}
			}
		});

		// Initial label only; onPageChangeListener rewrites it on every page change.
		final int page = 1;
		pageNumberView.setText(String.valueOf(page));
		fadeView.setOnClickListener(onFadeViewClickListener);
		List<TableOfContentsEntry> listSerialized = new ArrayList<TableOfContentsEntry>();

		for (TableOfContentsEntry entry : issue.getTableOfContents()) {
			listSerialized.add(entry);
		}

		optionsButton.setOnClickListener(onOptionButtonClickListener);
		// The options button toggles the toolbar, which hideToolbars hides only in double-page
		// mode, so portrait does without it.
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
			optionsButton.setVisibility(View.GONE);
		// flip the options button on pre-Honeycomb devices
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Rotates 180 degrees around its centre in 1 ms; setFillAfter keeps the rotated result
			// after the animation ends.
			RotateAnimation a = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			a.setInterpolator(new LinearInterpolator());
			a.setDuration(1);
			a.setFillAfter(true);
			optionsButton.startAnimation(a);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(issue.title);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// In landscape, the toolbar and thumbnail state saved before the rotation is restored;
		// portrait always shows the toolbar.
		if (state.doublePageMode) {

			if (state.thumbnailsVisible) {
				showToolbars();
				showThumbnails();
			} else if (state.fadeVisible) {
				showToolbars();
			} else {
				hideToolbars();
			}
		} else {
			showToolbars();
		}

		// isActionBarVisible is set only by onRetainCustomNonConfigurationInstance, when the bar
		// was showing in double-page mode.
		if (state.isActionBarVisible) {
			showToolbars();
		}

		fadeView.setVisibility(state.fadeVisible ? View.VISIBLE : View.GONE);

		boolean landscape = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		// Both conditions derive from the same orientation, so this selects landscape: spreads
		// with a page label, or single pages with the label hidden.
		if (state.doublePageMode && landscape) {
			pdfView.enableDoublePageMode();
			pageNumberView.setVisibility(View.VISIBLE);
		} else {
			pdfView.disableDoublePageMode();
			pageNumberView.setVisibility(View.GONE);
		}

		// Overlays come from the Page row with the given number. A missing row gives an empty
		// list; an SQL error is logged and also gives an empty list, so the view never receives
		// null.
		pdfView.setOverlayDataSource(new OverlayDataSource() {
			@Override
			public List<? extends Overlayable> getOverlaysByPageNumber(int pageNumber) {
				List<Overlayable> overlays;
				try {
					Page page = pageDao.findByNumber(issue, pageNumber);
					if (page != null) {
						overlays = new ArrayList<Overlayable>(page.getOverlays());
					} else {
						overlays = Collections.emptyList();
					}
				} catch (SQLException e) {
					Log.e(TAG, e.getMessage(), e);
					overlays = new ArrayList<Overlayable>();
				}
				return overlays;
			}
		});
		// Posted so it runs after onCreate has finished setting up the view. The saved single-page
		// number is turned into a spread index when in double-page mode.
		pdfView.post(new Runnable() {
			@Override
			public void run() {
				pdfView.setCurrentPage((state.doublePageMode) ? PageNumberUtil
						.toDoublePageNumber(state.curPageNumber) : state.curPageNumber);
			}
		});
		// The first landscape entry shows the thumbnail overlay once. The flag lives in State, so
		// later rotations of the same session skip this.
		if (state.isFirstTimeInCatalog && state.doublePageMode) {
			pdfView.setThumbnailsMode(ThumnailsMode.OVERLAY);
			if (pdfView.isDoublePageModeEnabled()) {
				pdfView.showThumbnailsAndView();
			}
			state.isFirstTimeInCatalog = false;
		}

		// The catalog name appears for 2000 ms on first creation only. The flag is cleared at once
		// so a rotation does not show it again.
		if (state.showCatalogName) {
			catalogNameView = (TextView) findViewById(R.id.catalog_name);
			catalogNameView.setText(issue.title);
			catalogNameView.setVisibility(View.VISIBLE);
			state.showCatalogName = false;
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					hideCatalogNameView();
				}
			}, 2000);

		}

		pdfView.setRenderedPdfPageListener(renderedPdfPageListener);
	}

	/**
	 * Timer callbacks run on the Timer's own thread, so the view change is handed to the UI thread
	 * here.
	 */
	private void hideCatalogNameView() {
		runOnUiThread(hideCatalogRunnable);
	}

	/**
	 * Stored as a single-page number so the next onCreate can restore it in either orientation.
	 */
	@Override
	protected void onPause() {
		state.curPageNumber = getCurrentPage();
		super.onPause();
	}

	/**
	 * Hands State to the next instance. It includes the catalog and fragment objects themselves,
	 * so they are reused rather than rebuilt.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		state.curPageNumber = getCurrentPage();
		state.pdfCatalog = pdfView.getPdfCatalog();
		// When thumbnails were open in double-page mode, the fade flag is cleared so onCreate
		// restores the thumbnail overlay rather than the fade layer.
		if (state.doublePageMode) {
			if (state.thumbnailsVisible) {
				state.fadeVisible = false;
			}
		}
		if (getSupportActionBar().isShowing() && state.doublePageMode) {
			state.isActionBarVisible = true;
		}
		state.fragment = tableOfContentsFragment;
		return state;
	}

	/**
	 * A tap on the fade layer closes whatever it was covering and brings back the page label.
	 */
	public void onFadeViewClick(View view) {
		if (fadeView.getVisibility() == View.VISIBLE) {
			hidePopups();
			hideFadeView();
			pageNumberView.setVisibility(View.VISIBLE);
			if (isTableOfContentsVisible()) {
				hideTableOfContents();
			}
		}
	}

	/**
	 * Evaluation stops at the first true term, so hideSearch runs only when hideThumbnails
	 * returned false. Back stack pops are queued, so the count stays fixed during the loop and
	 * each entry present at the start is popped once. Returns whether anything was closed.
	 */
	private boolean hidePopups() {
		if (hideThumbnails() || hideSearch() || getSupportFragmentManager().getBackStackEntryCount() > 0) {
			for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++)
				getSupportFragmentManager().popBackStack();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns whether the search was open before this call; the SearchView is collapsed only in
	 * that case.
	 */
	private boolean hideSearch() {
		boolean searchVisible = state.searchVisible;
		if (searchVisible) {
			searchView.setIconified(true);
			state.searchVisible = false;
		}
		return searchVisible;
	}

	private void hideFadeView() {
		fadeView.setVisibility(View.GONE);
		state.fadeVisible = false;
	}

	/**
	 * Acts only when thumbnails are in OVERLAY mode. In double-page mode it hides them and shows
	 * the page label; otherwise only the flag and label change and the mode is left unchanged.
	 */
	private boolean hideThumbnails() {
		if (pdfView.getThumbnailsMode() == ThumnailsMode.OVERLAY) {
			if (state.doublePageMode) {
				state.thumbnailsVisible = false;
				pdfView.setThumbnailsMode(ThumnailsMode.HIDDEN);
				pageNumberView.setVisibility(View.VISIBLE);
			} else {
				state.thumbnailsVisible = false;
				pageNumberView.setVisibility(View.GONE);
			}
			return true;
		}
		return false;
	}

	/**
	 * Page 0 and the page equal to the page count are never checked. An overlay counts as video
	 * when it has an id description, matching onSingleTap. A page without a Page row and SQL errors
	 * (logged) count as no video.
	 */
	private boolean hasVideoOverlay(int pageNumber) {
		// Page row lookups use the same number the view passed in.
		if (pageNumber != 0) {
			int pageCount = pdfView.getPdfCatalog().getPageCount();
			if (pageNumber != pageCount) {
				try {
					Page page = pageDao.findByNumber(issue, pageNumber);
					List<Overlayable> overlays = page == null ? Collections.<Overlayable>emptyList()
							: new ArrayList<Overlayable>(page.getOverlays());

					for (Overlayable o : overlays) {
						if (o.getOverlayIdDescr() != null) {
							return true;
						}
					}
				} catch (SQLException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		return false;
	}

	private void showToolbars() {
		actionBarTouched = true;
		getSupportActionBar().show();
	}

	/**
	 * Always closes popups first. Only double-page mode hides the bar and shows the options
	 * button. A bar marked visible by the retained State survives this one call, because the flag
	 * is cleared afterwards.
	 */
	private void hideToolbars() {
		hidePopups();
		if (state.doublePageMode) {
			optionsButton.setVisibility(View.VISIBLE);
			if (!state.isActionBarVisible) {
				getSupportActionBar().hide();
			}
			state.isActionBarVisible = false;
		}
	}



	/**
	 * Search suggestions over the pages of this issue. Column 2 is the page number, stored 0-based
	 * and read as text.
	 */
	private class PageSearchAdapter extends CursorAdapter implements Filterable {
		/**
		 * The _id column is what CursorAdapter requires. QUERY wraps the typed text in wildcards:
		 * typing crown matches fullText LIKE %crown%. The issue id is a bound argument in both
		 * queries.
		 */
		private static final String INITIAL_QUERY = "SELECT _id, fullText, number FROM page WHERE issue_id = ?";
		private static final String QUERY = INITIAL_QUERY + " AND fullText LIKE ?";

		private LayoutInflater inflater = LayoutInflater.from(BrowseCatalogActivity.this);

		/**
		 * Before anything is typed, the suggestions list every page of the issue; false turns off
		 * automatic requery.
		 */
		public PageSearchAdapter(Context context) {
			super(context, db.rawQuery(INITIAL_QUERY, new String[] { String.valueOf(issue.getId()) }), false);
			inflater = LayoutInflater.from(BrowseCatalogActivity.this);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = inflater.inflate(R.layout.list_item_search, parent, false);
			bindView(view, context, cursor);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView text = (TextView) view.findViewById(R.id.page_number_text);
			ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

			// Page numbers are stored 0-based and shown 1-based: a stored 4 is labelled as page 5
			// and uses thumbnail 4.
			final int pageNumber = Integer.valueOf(cursor.getString(2));

			text.setText(getString(R.string.label_search_page_number, String.valueOf(pageNumber + 1)));

			ImageLoader.getInstance()
					.displayImage(Uri.fromFile(CatalogUtil.getPageThumbnail(pageNumber)).toString(), thumbnail);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A stored single-page number becomes a spread index in double-page mode, then
					// the search and fade layer are closed.
					final int number = (state.doublePageMode) ? PageNumberUtil.toDoublePageNumber(pageNumber)
							: pageNumber;
					pdfView.setCurrentPage(number);
					hidePopups();
					hideFadeView();
				}
			});
		}

		/**
		 * A chosen suggestion converts to its stored 0-based page number text.
		 */
		@Override
		public String convertToString(Cursor cursor) {
			return cursor.getString(2);
		}

		/**
		 * Called by the adapter's filter off the UI thread with the current query text; it reuses
		 * the shared database handle.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			return db.rawQuery(QUERY, new String[] { String.valueOf(issue.getId()), "%" + constraint + "%" });
		}

	}

	/**
	 * Toolbar buttons come from the issue settings in collection order. Thumbnail buttons appear
	 * only in double-page mode, because portrait always shows thumbnails below the page. Info and
	 * search are added after them.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		ForeignCollection<ToolbarButton> actionBarButtons = settings.getToolbarButtons();
		for (ToolbarButton button : actionBarButtons) {
			if (pdfView.isDoublePageModeEnabled()
					|| button.getType() != ToolbarButtonType.THUMBNAIL_PREVIEW_TYPE) {
				MenuItem item = menu.add(button.getTitle());
				tuneAction(item, button);
			}
		}

		MenuItem infoItem = menu.add(R.string.menu_info);
		infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		infoItem.setIcon(R.drawable.ic_about);
		infoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onInfoClick();
				return true;
			}
		});

		MenuItem searchItem = menu.add(R.string.menu_search);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchItem.setIcon(R.drawable.ic_action_search);
		// Tablets on Honeycomb or later get an inline SearchView; other devices open a separate
		// search screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && UIUtils.isTablet(this)) {
			searchItem.setActionView(createSearchView());
		} else {
			searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					onSearchItem();
					return true;
				}
			});
		}
		return true;
	}

	/**
	 * Uses the bookmarks request code, so a page returned by search is handled by the same code in
	 * onActivityResult.
	 */
	private void onSearchItem() {
		Intent intent = new Intent(this, SearchActivity_.class);
		intent.putExtra(Constants.Extras.ISSUE, issue);
		startActivityForResult(intent, REQUEST_CODE_BOOKMARKS);
	}

	public void onInfoClick() {
		actionBarTouched = true;
		hidePopups();
		hideFadeView();
		Intent intent = new Intent(this, InfoActivity.class);
		startActivity(intent);
	}

	/**
	 * After a rotation, the expanded state and the typed text are restored; setQuery with submit
	 * true reapplies the text.
	 */
	private SearchView createSearchView() {
		searchView = new SearchView(this);
		searchView.setSuggestionsAdapter(new PageSearchAdapter(this));
		searchView.setIconified(!state.searchVisible);
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionBarTouched = true;
				hidePopups();
				showFadeView();
				state.searchVisible = true;
			}
		});
		searchView.setOnCloseListener(new OnCloseListener() {
			@Override
			public boolean onClose() {
				state.searchVisible = false;
				hideFadeView();
				// Returning false lets SearchView perform its default collapse.
				return false;
			}
		});
		searchView.setOnQueryTextListener(new OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning true marks submit as handled, so pressing enter does nothing further;
				// only suggestion taps navigate.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				state.searchText = newText;
				// The text is saved for restoring after rotation; false leaves the suggestion
				// filtering to SearchView.
				return false;
			}
		});

		if (state.searchVisible && state.searchText != null) {
			searchView.setQuery(state.searchText, true);
		}
		return searchView;
	}

	private void showFadeView() {
		fadeView.setVisibility(View.VISIBLE);
		state.fadeVisible = true;
	}

	/**
	 * Wires one menu item according to its button type. Flexible spaces are hidden, and unknown
	 * types are left as plain items.
	 */
	private void tuneAction(MenuItem actionItem, final ToolbarButton toolbarButton) {
		switch (toolbarButton.getType()) {
		case TABLE_OF_CONTENTS_TYPE:
			actionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					actionBarTouched = true;
					hidePopups();
					// onTableOfContentsClick does not read its view argument.
					onTableOfContentsClick(item.getActionView());
					return true;
				}
			});
			actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			actionItem.setIcon(R.drawable.ic_list);
			break;
		case THUMBNAIL_PREVIEW_TYPE:
			actionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					actionBarTouched = true;
					if (isTableOfContentsVisible()) {
						hideFadeView();
						hideTableOfContents();
					}

					onThumbnailsClick();
					return true;
				}
			});
			actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			actionItem.setIcon(R.drawable.ic_thumbnails);
			break;
		case FLEXIBLE_SPACE_TYPE:
			actionItem.setVisible(false);
			break;
		case WEBLINK_TYPE:
			actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			String imageName = toolbarButton.getImageName();
			// The icon is loaded from the issue's resource folder and scaled to the action-bar
			// dimensions. The cast requires the file to decode to a BitmapDrawable.
			String imagePath = CatalogUtil.getResourceFile(imageName).getAbsolutePath();
			Drawable iconDrawable = Drawable.createFromPath(imagePath);

			BitmapDrawable bd = (BitmapDrawable) iconDrawable;
			Bitmap b = bd.getBitmap();
			BitmapDrawable iconBitmapDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(b, (int) getResources()
					.getDimension(R.dimen.act_bar_weblink_btn_width), (int) getResources().getDimension(
					R.dimen.act_bar_weblink_btn_height), true));
			actionItem.setIcon(iconBitmapDrawable);
			actionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuitem) {

					actionBarTouched = true;
					// Web-link buttons open their url with a fixed string resource as the page
					// title.
					onWebLinkClick(toolbarButton.getUrl(), getString(R.string.dentaurum));
					return false;
				}
			});
			break;
		case BOOKMARKS_TYPE:
			actionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					actionBarTouched = true;
					onBookmarksClick();
					return true;
				}
			});
			actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			actionItem.setIcon(R.drawable.ic_star_off);
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the current single-page number and the issue; a page chosen there is handled in
	 * onActivityResult.
	 */
	public void onBookmarksClick() {
		actionBarTouched = true;
		Intent intent = new Intent(this, BookmarksActivity.class);
		intent.putExtra(Constants.Extras.PAGE_NUMBER, getCurrentPage());
		intent.putExtra(Constants.Extras.ISSUE, issue);
		startActivityForResult(intent, REQUEST_CODE_BOOKMARKS);
	}

	/**
	 * The fragment is created once with setRetainInstance and is also kept in State, so after
	 * rotation it is reused rather than rebuilt. It is added only if not yet attached, and each
	 * call toggles it between shown and hidden.
	 */
	private void showTableOfContents() {
		if (tableOfContentsFragment == null) {
			tableOfContentsFragment = new TableOfContentsFragment();
			tableOfContentsFragment.setRetainInstance(true);
			Bundle args = new Bundle();
			args.putSerializable(Constants.Extras.ISSUE, issue);
			tableOfContentsFragment.setArguments(args);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		}

		if (!tableOfContentsFragment.isAdded()) {
			fragmentTransaction.add(R.id.table_of_contents_container, tableOfContentsFragment);
		}
		if (tableOfContentsFragment.isVisible()) {
			fragmentTransaction.hide(tableOfContentsFragment);
		} else {
			fragmentTransaction.show(tableOfContentsFragment);
		}
		fragmentTransaction.commit();
	}

	/**
	 * Requires the fragment to exist; every caller first checks isTableOfContentsVisible, which
	 * returns false while it is null.
	 */
	private void hideTableOfContents() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		}

		fragmentTransaction.hide(tableOfContentsFragment);
		fragmentTransaction.commit();
	}

	private boolean isTableOfContentsVisible() {
		return (tableOfContentsFragment == null) ? false : tableOfContentsFragment.isVisible();
	}

	/**
	 * Receives a single-page number, shows it (as a spread index in double-page mode), and closes
	 * the table of contents if it is open.
	 */
	@Override
	public void onPageSelected(int pageNumber) {
		final int number = (state.doublePageMode) ? PageNumberUtil.toDoublePageNumber(pageNumber) : pageNumber;
		pdfView.setCurrentPage(number);
		if (isTableOfContentsVisible()) {
			hideFadeView();
			hideTableOfContents();
		}
	}

	/**
	 * Toggles the table of contents together with the fade layer behind it.
	 */
	public void onTableOfContentsClick(View view) {
		if (isTableOfContentsVisible()) {
			hideFadeView();
			hideTableOfContents();
		} else {
			showTableOfContents();
			fadeView.setVisibility(View.VISIBLE);
			state.fadeVisible = true;
		}
	}

	/**
	 * OVERLAY closes the thumbnails, because hidePopups calls hideThumbnails; HIDDEN opens them;
	 * BELOW leaves them as they are.
	 */
	public void onThumbnailsClick() {
		actionBarTouched = true;
		if (pdfView.getThumbnailsMode() == ThumnailsMode.OVERLAY) {
			hidePopups();
			hideFadeView();
		} else if (pdfView.getThumbnailsMode() == ThumnailsMode.HIDDEN) {
			hidePopups();
			showThumbnails();
			pageNumberView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * In double-page mode thumbnails float over the page; in single-page mode they go below it.
	 * The page label is hidden in both cases.
	 */
	private void showThumbnails() {
		state.thumbnailsVisible = true;
		if (state.doublePageMode) {
			pdfView.setThumbnailsMode(ThumnailsMode.OVERLAY);
		} else {
			pdfView.setThumbnailsMode(ThumnailsMode.BELOW);
		}
		pageNumberView.setVisibility(View.GONE);
	}

	/**
	 * In double-page mode the view index is a spread, converted here to its left single page.
	 */
	@Override
	public int getCurrentPage() {
		return (state.doublePageMode) ? PageNumberUtil.toSinglePageNumber(pdfView.getCurrentPage()) : pdfView
				.getCurrentPage();
	}

	/**
	 * The title may be null, as it is for overlay taps.
	 */
	@Override
	public void onWebLinkClick(String url, String title) {
		hidePopups();
		hideFadeView();
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra(Constants.Extras.WEB_LINK, url);
		intent.putExtra(Constants.Extras.TITLE, title);
		startActivity(intent);
	}

	@Override
	public void onFacebookClick() {

	}

	/**
	 * The home button closes the catalog.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Holder handed across configuration changes. It keeps live objects, the open PdfCatalog and
	 * the fragment, so it only survives within a running process. A new instance starts with the
	 * catalog name and first-entry thumbnails enabled.
	 */
	static class State {
		private int curPageNumber;
		private PdfCatalog pdfCatalog;
		private boolean doublePageMode;
		private TableOfContentsFragment fragment;
		private boolean fadeVisible;
		private boolean thumbnailsVisible;
		private boolean isActionBarVisible;
		private boolean searchVisible;
		private String searchText;
		private boolean showCatalogName = true;
		private boolean isFirstTimeInCatalog = true;
	}


	/**
	 * Handles results from both bookmarks and search, which share the request code. A missing page
	 * extra means page 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_BOOKMARKS && resultCode == Activity.RESULT_OK) {
			int pageNumber = data.getIntExtra(Constants.Extras.PAGE_NUMBER, 0);
			if (state.doublePageMode) {
				if (pageNumber % 2 == 0) {
					pageNumber--;
				}
				pageNumber = PageNumberUtil.toDoublePageCount(pageNumber);
			}
			pdfView.setCurrentPage(pageNumber);
		}
	}

	/**
	 * Plays the resolved video file in its own activity.
	 */
	private void startVideoActivity(final String videoPath) {
		Intent intent = new Intent(this, VideoActivity.class);
		intent.putExtra(Constants.Extras.VIDEO_PATH, videoPath);
		startActivity(intent);
	}
}
