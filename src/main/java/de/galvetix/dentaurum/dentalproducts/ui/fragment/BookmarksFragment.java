/*
 * Lists the bookmarked pages of one issue, read with raw SQL from the page table, and lets the
 * user open, search, edit or delete them. The host activity supplies bookmark actions, page
 * navigation and the current page through the three casts in onAttach. onCreate must load the
 * issue and open the database before onCreateView builds the adapter, because the adapter queries
 * at construction. Typing refilters the cursor, and deletion or navigation re-checks whether the
 * current page is already bookmarked so that the add button is enabled only for unbookmarked
 * pages.
 */
package de.galvetix.dentaurum.dentalproducts.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.galvetix.dentaurum.dentalproducts.db.DatabaseHelper;
import de.galvetix.dentaurum.dentalproducts.db.dao.PageDao;
import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.helper.BookmarkListener;
import de.galvetix.dentaurum.dentalproducts.helper.CatalogAware;
import de.galvetix.dentaurum.dentalproducts.helper.OnPdfPageSelectedListener;
import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;
import de.galvetix.dentaurum.dentalproducts.pdf.CatalogUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BookmarksFragment extends OrmLiteFragment<DatabaseHelper> {

	private static final String TAG = BookmarksFragment.class.getSimpleName();

	private BookmarkListener bookmarkListener;
	private OnPdfPageSelectedListener onPageSelectedListener;
	private CatalogAware catalog;

	private View addButton;
	private EditText searchText;
	private ListView bookmarkList;

	SQLiteDatabase db;

	private Issue issue;
	private PageDao pageDao;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement all three interfaces; a missing one fails with
		// ClassCastException at attach time, before any view exists.
		bookmarkListener = (BookmarkListener) activity;
		onPageSelectedListener = (OnPdfPageSelectedListener) activity;
		catalog = (CatalogAware) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The issue is required: both adapter queries read its id.
		issue = (Issue) getArguments().getSerializable(Constants.Extras.ISSUE);
		try {
			pageDao = getHelper().getPageDao();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// This one readable database serves both the adapter's initial query and every filter
		// query.
		db = getHelper().getReadableDatabase();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_bookmarks, container, false);

		addButton = rootView.findViewById(R.id.add_to_bookmarks_button);
		searchText = (EditText) rootView.findViewById(R.id.search_text);
		bookmarkList = (ListView) rootView.findViewById(R.id.bookmarks);

		// ================================================================= //
		// Initialize Buttons and Listeners
		// ================================================================= //

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bookmarkListener.onAddBookmarkClick();
			}
		});

		// Its constructor runs the initial query at once, so it depends on db and issue from
		// onCreate.
		final BookmarkAdapter adapter = new BookmarkAdapter(getActivity());

		bookmarkList.setAdapter(adapter);

		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the zero-based page number stored in bindView, not the list position.
				int pageNumber = (Integer) view.getTag();
				onPageSelectedListener.onPageSelected(pageNumber);
				// Re-checked because the catalog's current page may now be a bookmarked one.
				refreshAddButton();
			}
		});

		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					// Page numbers are typed one-based but stored zero-based, so "5" filters for
					// "4". Non-numeric text throws, and the raw text is searched instead.
					s = convertToIntAndDeductOne(s);
				} catch (NumberFormatException e) {
					// ignore and try to search for the plain string instead
				}
				// The filter runs the FilterQueryProvider on a worker thread and then swaps the
				// adapter's cursor for the result.
				adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		registerForContextMenu(bookmarkList);

		return rootView;
	}

	private String convertToIntAndDeductOne(CharSequence s) throws NumberFormatException {
		// parseInt throws on empty, non-digit or out-of-range text. Example: "12" becomes "11";
		// "0" becomes "-1", which matches no page number.
		int pageNumber = Integer.parseInt(s.toString()) - 1;
		return String.valueOf(pageNumber);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The current page may have changed while the fragment was paused, so the button state is
		// recomputed.
		refreshAddButton();
	}

	@Override
	public void onDestroyView() {
		// Closes the adapter's cursor; onCreateView makes a new adapter for a new view.
		((CursorAdapter) bookmarkList.getAdapter()).changeCursor(null);
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_IMPLICIT_ONLY hides the keyboard only if it was not opened explicitly by the user.
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		super.onStop();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.context_menu_bookmark, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnValue = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The long-pressed row's tag holds its zero-based page number, set in bindView.
		final int pageNumber = (Integer) info.targetView.getTag();
		switch (item.getItemId()) {
		case R.id.menu_edit:
			bookmarkListener.onEditBookmarkClick(pageNumber);
			break;
		case R.id.menu_delete:
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The row is deleted by issue and page number. The filter is then re-run
						// with the field's current text, so the list drops the row while keeping
						// the search.
						pageDao.deleteBookmark(issue, pageNumber);
					} catch (SQLException e) {
						Log.e(TAG, e.getMessage(), e);
					}
					((CursorAdapter) bookmarkList.getAdapter()).getFilter().filter(searchText.getText());
					refreshAddButton();
				}
			});
			dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialogBuilder.setTitle(R.string.warning_delete_bookmark_title);
			dialogBuilder.setMessage(R.string.warning_delete_bookmark_text);
			dialogBuilder.show();
			break;
		default:
			// Items this menu does not define are passed on to the default handling.
			returnValue = super.onContextItemSelected(item);
			break;
		}
		return returnValue;
	}

	private void refreshAddButton() {
		try {
			// The button is enabled only while the current page is not yet bookmarked, which keeps
			// the same page from being added twice.
			boolean isEnabled = !pageDao.isBookmark(issue, catalog.getCurrentPage());
			addButton.setEnabled(isEnabled);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	// ===================================================================== //
	// Adapters
	// ===================================================================== //
	private class BookmarkAdapter extends CursorAdapter implements Filterable {

		/**
		 * bookmarkDate is formatted with the default locale, e.g. a month name followed by day and
		 * year.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

		public BookmarkAdapter(Context context, Cursor c) {
			super(context, c);
		}

		public BookmarkAdapter(Context context) {

			// The column order matters: bindView reads text, number and bookmarkDate by index 1 to
			// 3, and CursorAdapter requires the _id column.
			this(context, db.rawQuery("SELECT _id, text, number, bookmarkDate FROM page WHERE bookmark=1 and issue_id="
					+ String.valueOf(issue.getId()), null));

			setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					// The constraint matches bookmark text anywhere through LIKE, or equals the
					// stored number exactly. For "4", a bookmark whose text contains 4 matches,
					// and so does stored page 4, shown as page 5.
					return db.rawQuery(
							"SELECT _id, text, number, bookmarkDate FROM page WHERE bookmark=1 AND (text LIKE ? OR number=?) AND issue_id="
									+ String.valueOf(issue.getId()),
							new String[] { "%" + constraint + "%", String.valueOf(constraint) });
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.list_item_bookmark, parent, false);
			bindView(view, context, cursor);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
			TextView pageNumberText = (TextView) view.findViewById(R.id.page_number_text);
			TextView text = (TextView) view.findViewById(R.id.text);
			TextView dateInfo = (TextView) view.findViewById(R.id.date_info);
			// The number column is read as a string and parsed. It is zero-based, hence the +1
			// when it is shown.
			int pageNumber = Integer.valueOf(cursor.getString(2));
			pageNumberText.setText(getString(R.string.label_search_page_number, String.valueOf(pageNumber + 1)));
			text.setText(cursor.getString(1));
			dateInfo.setText(getString(R.string.label_edit_bookmark_date_text,
					dateFormat.format(new Date(cursor.getLong(3)))));
			ImageLoader.getInstance().displayImage(Uri.fromFile(CatalogUtil.getPageThumbnail(pageNumber)).toString(),
					thumbnail);
			// The click handler and the context-menu handler both read the page number from this
			// tag.
			view.setTag(pageNumber);
		}
	}
}
