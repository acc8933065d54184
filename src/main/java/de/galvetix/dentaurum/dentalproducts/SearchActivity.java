/*
 * Hosts the generated SearchFragment_ in root_container and passes the chosen page back to its
 * caller. The layout comes from the @EActivity annotation rather than a setContentView call here.
 * onPageSelected uses the same result contract as BookmarksActivity.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.galvetix.dentaurum.dentalproducts.helper.OnPdfPageSelectedListener;
import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;
import de.galvetix.dentaurum.dentalproducts.ui.fragment.SearchFragment_;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_search)
public class SearchActivity extends SherlockFragmentActivity implements OnPdfPageSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.label_search);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The search fragment is not put on the back stack, so Back finishes the activity. It gets
        // the issue to search in from this screen's intent.
        fragmentTransaction.replace(R.id.root_container, Fragment.instantiate(this, SearchFragment_.class.getName(), getIntent().getExtras()));
		fragmentTransaction.commit();
	}

	@Override
	public void onPageSelected(int pageNumber) {
		// The page goes back in PAGE_NUMBER for the caller's onActivityResult. RESULT_OK marks
		// that a page was chosen, while leaving with Back keeps the default RESULT_CANCELED.
		Intent data = new Intent();
		data.putExtra(Constants.Extras.PAGE_NUMBER, pageNumber);
		setResult(RESULT_OK, data);
		finish();
	}
}
