/*
 * Adds or edits the bookmark on one page of an issue; a bookmark is the page row's flag, text and
 * date. onCreate loads the row by issue and page number from the arguments, and the form writes
 * back to that same row. Saving sets the flag, text and a fresh date, while deleting clears only
 * the flag; either path then pops the back stack. Edit mode, read from the arguments, chooses the
 * title, the button label and whether delete is shown.
 */
package de.galvetix.dentaurum.dentalproducts.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.R;

import de.galvetix.dentaurum.dentalproducts.db.DatabaseHelper;
import de.galvetix.dentaurum.dentalproducts.db.dao.PageDao;
import de.galvetix.dentaurum.dentalproducts.db.dao.TableOfContentsEntryDao;
import de.galvetix.dentaurum.dentalproducts.db.entity.Issue;
import de.galvetix.dentaurum.dentalproducts.db.entity.Page;
import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;
import de.galvetix.dentaurum.dentalproducts.pdf.CatalogUtil;

import java.sql.SQLException;
import java.util.Date;

public class EditBookmarkFragment extends OrmLiteFragment<DatabaseHelper> {

	private static final String TAG = EditBookmarkFragment.class.getSimpleName();

	private boolean editMode;

	private Button saveButton;
	private Button deleteButton;
	private EditText text;

	private Page page;
	private PageDao pageDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the flag is absent, the fragment opens in add mode.
		editMode = getArguments().getBoolean(Constants.Extras.EDIT_MODE, false);
		// The page number is zero-based; it is shown one-based further down.
		int pageNumber = getArguments().getInt(Constants.Extras.PAGE_NUMBER);
		Issue issue = (Issue) getArguments().getSerializable(Constants.Extras.ISSUE);
		try {
			pageDao = getHelper().getPageDao();
			TableOfContentsEntryDao tocDao = getHelper().getTableOfContentsEntryDao();
			page = pageDao.findByNumber(issue, pageNumber);
			// A new bookmark's text starts with the table-of-contents title for the page; edit mode
			// keeps the stored bookmark text.
			if (!editMode) {
				// In add mode, any text already stored on the row is replaced by this title before
				// the form shows it.
				page.text = tocDao.findTitleForPage(issue, pageNumber);
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_edit_bookmark, container, false);

		saveButton = (Button) rootView.findViewById(R.id.save_button);
		deleteButton = (Button) rootView.findViewById(R.id.delete_button);
		text = (EditText) rootView.findViewById(R.id.text);
		ImageView thumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);
		TextView pageNumberText = (TextView) rootView.findViewById(R.id.page_number_text);
		TextView title = (TextView) rootView.findViewById(R.id.title2);

		// ================================================================= //
		// Adapt layouts
		// ================================================================= //

		if (editMode) {
			title.setText(R.string.label_title_edit_bookmark);
			saveButton.setText(R.string.button_save_changes);
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			title.setText(R.string.label_title_add_bookmark);
			saveButton.setText(R.string.button_add_bookmark);
			// INVISIBLE hides the button but still keeps its space in the layout, unlike GONE.
			deleteButton.setVisibility(View.INVISIBLE);
		}

		// Relies on page having been loaded in onCreate.
		text.setText(page.text);

		// ================================================================= //
		// Initialize Buttons and Listeners
		// ================================================================= //

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each save stamps a new bookmarkDate, so editing an existing bookmark also moves
				// its date forward.
				page.bookmark = true;
				page.text = text.getText().toString();
				try {
					page.bookmarkDate = new Date();
					pageDao.update(page);
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					// Flag 0 hides the keyboard regardless of how it was opened.
					imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
				} catch (SQLException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				// The back stack is popped whether or not the update succeeded.
				getFragmentManager().popBackStack();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
				dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the flag is cleared. Text and date stay in the row, and a later add
						// in add mode overwrites the text with the table-of-contents title.
						page.bookmark = false;
						try {
							pageDao.update(page);
						} catch (SQLException e) {
							Log.e(TAG, e.getMessage(), e);
						}
						getFragmentManager().popBackStack();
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
			}
		});

		// setImageURI decodes the thumbnail directly on the calling thread, unlike the lists,
		// which use ImageLoader.
		thumbnail.setImageURI(Uri.fromFile(CatalogUtil.getPageThumbnail(page.number)));

		// Stored page 0 is shown as page 1.
		pageNumberText.setText(getString(R.string.label_bookmark_page_number, String.valueOf(page.number + 1)));

		return rootView;
	}

	@Override
	public void onStop() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		super.onStop();
	}

}
