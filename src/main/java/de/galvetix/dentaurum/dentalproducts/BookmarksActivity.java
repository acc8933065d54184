/*
 * Hosts the bookmark list and the bookmark editor for one issue in a single container, and closes
 * when touched outside its window. It reads the current page and the Issue from its intent and
 * shows BookmarksFragment. When an add or edit callback arrives, it swaps in EditBookmarkFragment
 * and puts it on the back stack. Picking a page returns that page with RESULT_OK and finishes.
 * getCurrentPage exposes the page the screen was opened with.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.helper.BookmarkListener;
import de.galvetix.dentaurum.dentalproducts.helper.CatalogAware;
import de.galvetix.dentaurum.dentalproducts.helper.OnPdfPageSelectedListener;
import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;
import de.galvetix.dentaurum.dentalproducts.ui.fragment.BookmarksFragment;
import de.galvetix.dentaurum.dentalproducts.ui.fragment.EditBookmarkFragment;

public class BookmarksActivity extends SherlockFragmentActivity implements BookmarkListener,
		OnPdfPageSelectedListener, CatalogAware {

	private int curPage;
	private Issue issue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmarks);
		setTitle(R.string.label_bookmarks);

		final Bundle args = getIntent().getExtras();
		// The intent must carry extras, or args is null and this line throws. A missing page
		// number reads as 0.
		curPage = args.getInt(Constants.Extras.PAGE_NUMBER);
		this.issue = (Issue) args.getSerializable(Constants.Extras.ISSUE);

		final FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		Bundle arguments = new Bundle();
		arguments.putSerializable(Constants.Extras.ISSUE, issue);
		// The list replaces whatever is in root_container and gets no back-stack entry, so Back
		// from the list finishes the activity.
		ft.replace(R.id.root_container, Fragment.instantiate(BookmarksActivity.this, BookmarksFragment.class.getName(), arguments));
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Runs after the editor has been popped, so a title set while the editor was showing does
		// not stay on the list.
		setTitle(R.string.label_bookmarks);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect windowBounds = new Rect();
		getWindow().getDecorView().getHitRect(windowBounds);

		// Close the activity when touched outside of its window
		if (!windowBounds.contains((int) ev.getX(), (int) ev.getY())) {
			finish();
		}
		// The event is still passed on even after finish() has been called.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onAddBookmarkClick() {
		// Adding always targets the page the activity was opened with, in non-edit mode.
		showEditBookmark(curPage, false);
	}

	@Override
	public void onEditBookmarkClick(int pageNumber) {
		showEditBookmark(pageNumber, true);
	}

	private void showEditBookmark(int pageNumber, boolean editMode) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Bundle args = new Bundle();
		args.putBoolean(Constants.Extras.EDIT_MODE, editMode);
		args.putInt(Constants.Extras.PAGE_NUMBER, pageNumber);
		args.putSerializable(Constants.Extras.ISSUE, issue);
		final Fragment editBookmarkFragment = Fragment.instantiate(this,
				EditBookmarkFragment.class.getName(), args);

		// The editor goes on the back stack, so Back returns to the list instead of closing the
		// screen.
		ft.addToBackStack(null);
		ft.replace(R.id.root_container, editBookmarkFragment);
		ft.commit();
	}

	@Override
	public void onPageSelected(int pageNumber) {
		// The chosen page goes back to the starting activity's onActivityResult under PAGE_NUMBER.
		Intent data = new Intent();
		data.putExtra(Constants.Extras.PAGE_NUMBER, pageNumber);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public int getCurrentPage() {
		return curPage;
	}
}
