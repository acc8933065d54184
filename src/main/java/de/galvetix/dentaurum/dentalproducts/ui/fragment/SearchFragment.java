/*
 * Built with AndroidAnnotations: the layout from @EFragment is inflated and the @ViewById fields
 * are injected before init runs. onCreate loads the issue and opens the database; init then builds
 * the adapter over the issue's page rows. Typing replaces the adapter's cursor through its filter
 * query, and tapping a row reports that page to the host. onDestroyView closes the last cursor.
 */
package de.galvetix.dentaurum.dentalproducts.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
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
import de.galvetix.dentaurum.dentalproducts.helper.OnPdfPageSelectedListener;
import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;
import de.galvetix.dentaurum.dentalproducts.pdf.CatalogUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.sql.SQLException;

/**
 * Full-text search over the pages of the issue given in the arguments. The hosting activity must
 * implement OnPdfPageSelectedListener.
 */
@EFragment(R.layout.fragment_search)
public class SearchFragment extends OrmLiteFragment<DatabaseHelper> {

    private static final String TAG = SearchFragment.class.getSimpleName();

    @ViewById(R.id.search_text)
    EditText searchText;
    @ViewById(R.id.search_results)
    ListView searchResults;
    /**
     * Set by the cast in onAttach; it fails there if the activity does not implement the
     * interface.
     */
    OnPdfPageSelectedListener pageSelectedListener;
    SQLiteDatabase db;
    PageDao pageDao;
    SearchCursorAdapter adapter;
    Issue issue;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        pageSelectedListener = (OnPdfPageSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issue = (Issue) getArguments().getSerializable(Constants.Extras.ISSUE);

        try {
            pageDao = getHelper().getPageDao();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        db = getHelper().getReadableDatabase();
    }

    @AfterViews
    protected void init() {
        // The adapter queries in its constructor, so db and issue must already be set by onCreate.
        adapter = new SearchCursorAdapter(getActivity());
        searchResults.setAdapter(adapter);

        // add listeners
        searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final int pageNumber = (Integer) view.getTag();
                pageSelectedListener.onPageSelected(pageNumber);
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the bookmark search, the text is passed unchanged and matched only
                // against fullText, not page numbers.
                adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Request focus of the text field and open the keyboard
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        searchText.requestFocus();
    }

    @Override
    public void onDestroyView() {
        // Closes the adapter's cursor; a new view gets a new adapter in init.
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    private class SearchCursorAdapter extends CursorAdapter implements Filterable {

        /**
         * Parameters are bound in order: the issue id, then the LIKE pattern. Grouping by number
         * collapses several rows of one page into a single result, with _id and fullText taken
         * from one row of that group.
         */
        private static final String QUERY = "SELECT _id, fullText, number FROM page WHERE issue_id = ? AND fullText LIKE ? group by number";
        /**
         * Before any typing, every page row of the issue is listed, unfiltered and ungrouped.
         */
        private static final String INITIAL_QUERY = "SELECT _id, fullText, number FROM page WHERE issue_id = ?";

        public SearchCursorAdapter(Context context) {
            // With false, the cursor is never re-queried automatically; it is only replaced by
            // filter results.
            super(context, db.rawQuery(INITIAL_QUERY, new String[] { String.valueOf(issue.getId()) }), false);
            setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    // The constraint is wrapped in % so it matches anywhere in fullText. Clearing
                    // the field gives "%%", which matches every page with non-null fullText,
                    // grouped, so the list differs from the initial ungrouped one.
                    return db.rawQuery(QUERY, new String[] { String.valueOf(issue.getId()), "%" + constraint + "%" });
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_search, parent, false);
            bindView(view, context, cursor);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView text = (TextView) view.findViewById(R.id.page_number_text);
            ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            // Column 2 is the zero-based page number, shown one-based.
            int pageNumber = Integer.valueOf(cursor.getString(2));
            text.setText(getString(R.string.label_search_page_number, String.valueOf(pageNumber + 1)));
            ImageLoader.getInstance().displayImage(Uri.fromFile(CatalogUtil.getPageThumbnail(pageNumber)).toString(),
                    thumbnail);
            // The item click handler reads the page number back from this tag.
            view.setTag(Integer.valueOf(pageNumber));
        }

    }
}
