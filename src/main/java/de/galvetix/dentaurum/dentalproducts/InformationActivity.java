/*
 * Static information screen: shows the activity_information_screen layout under the info menu
 * title and has no behaviour of its own.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.os.Bundle;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockActivity;

public class InformationActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_screen);
		setTitle(R.string.menu_info);
	}
}
