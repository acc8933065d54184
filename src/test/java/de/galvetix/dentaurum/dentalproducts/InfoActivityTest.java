/*
 * Clicks each button of InfoActivity and reads the intent that Robolectric recorded as started.
 * One test covers the two mail intents and the store link; the other walks a table of info-page
 * buttons that must open WebViewActivity with their URL and their own text as the title.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.content.Intent;
import android.widget.Button;

import com.actionbarsherlock.R;

import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	private ActivityController<InfoActivity> controller;
	private InfoActivity activity;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(InfoActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/**
	 * getNextStartedActivity removes the recorded intent, so each click is read exactly once; if a
	 * click starts nothing, it returns null and the caller's asserts fail.
	 */
	private Intent click(int buttonId) {
		activity.findViewById(buttonId).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Feedback and recommend buttons compose mails; rate opens the store page of this package. */
	@Test
	public void composesMailsAndOpensStorePage() {
		Intent feedback = click(R.id.button_testimonials_and_complaints);
		// Feedback is addressed to the configured feedback address; the recommend mail below has
		// no recipient.
		assertEquals(Intent.ACTION_SEND, feedback.getAction());
		assertArrayEquals(new String[]{activity.getString(R.string.mail_to_feedback)},
				feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(activity.getString(R.string.mail_subject_feedback), feedback.getStringExtra(Intent.EXTRA_SUBJECT));

		Intent recommend = click(R.id.button_send_to_friend);
		assertFalse(recommend.hasExtra(Intent.EXTRA_EMAIL));
		assertEquals(activity.getString(R.string.mail_subject_recommend), recommend.getStringExtra(Intent.EXTRA_SUBJECT));
		// EXTRA_TEXT is read as a CharSequence and compared as a string.
		assertEquals(activity.getString(R.string.mail_text_recommend),
				recommend.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		Intent rate = click(R.id.button_rate_app);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The store link is compared as a literal string.
		assertEquals("https://play.google.com/store/apps/details?id=de.galvetix.dentaurum.dentalproducts.es",
				rate.getDataString());
	}

	/** Each info page button opens the web screen at its url under the button's text. */
	@Test
	public void opensInfoPagesInWebScreen() {
		// Each row pairs a button id with the string resource of the URL it must open.
		int[][] pages = {
				{R.id.button_news, R.string.url_info_news},
				{R.id.button_company_profile, R.string.url_info_company_profile},
				{R.id.button_company_history, R.string.url_info_company_history},
				{R.id.button_arnold_biber_prize, R.string.url_info_arnold_biber_prize},
				{R.id.button_location, R.string.url_info_location},
				{R.id.button_hotlines_contact, R.string.url_info_hotlines_contact},
				{R.id.button_congresses_and_exhibitons, R.string.url_info_congresses_and_exhibitions},
				{R.id.button_career, R.string.url_info_career},
				{R.id.button_press, R.string.url_info_press},
				{R.id.button_legal_information, R.string.url_info_legal_information}};
		for (int[] page : pages) {
			Intent intent = click(page[0]);
			assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(activity.getString(page[1]), intent.getStringExtra(Constants.Extras.WEB_LINK));
			assertEquals(((Button) activity.findViewById(page[0])).getText().toString(),
					intent.getStringExtra(Constants.Extras.TITLE));
		}
	}
}
