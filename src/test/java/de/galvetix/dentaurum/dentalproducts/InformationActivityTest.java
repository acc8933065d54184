/*
 * Opens InformationActivity and checks its action bar title and its static text.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

	@Test
	public void showsStaticTextUnderInfoTitle() {
		InformationActivity activity = Robolectric.setupActivity(InformationActivity.class);
		assertEquals(activity.getString(R.string.menu_info), activity.getSupportActionBar().getTitle());
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The text view is reached as the first child of the content frame's first child, so the
		// test depends on that nesting in the layout.
		TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(activity.getString(R.string.information_text), text.getText().toString());
	}
}
