/*
 * Info screen whose buttons either compose an email or open a web page in WebViewActivity. Each
 * page's URL and title come from string resources. Feedback mails a fixed address with a subject.
 * Send-to-friend leaves the recipient empty and adds a subject and an HTML body. Rate opens
 * Constants.LINK_RATE_APP with this app's package name appended. Like BookmarksActivity, the
 * screen finishes when touched outside its window.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockActivity;

import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;

public class InfoActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_info);
		setTitle(R.string.menu_info);

		findViewById(R.id.button_testimonials_and_complaints).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the recipient and subject are set; the body is null, so EXTRA_TEXT is left
				// out.
				startSendEmailActivity(getString(R.string.mail_to_feedback), getString(R.string.mail_subject_feedback), null);
			}
		});

		findViewById(R.id.button_send_to_friend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No recipient is given, so the user picks one in the mail app.
				startSendEmailActivity(null, getString(R.string.mail_subject_recommend), getString(R.string.mail_text_recommend));
			}
		});

		findViewById(R.id.button_rate_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Appending getPackageName() makes the link point at this app's own listing.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.LINK_RATE_APP + getPackageName()));
				startActivity(intent);
			}
		});

		findViewById(R.id.button_news).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every info button follows this pattern: a URL resource as the page and the
				// button's own label as the screen title.
				showInfoPage(getString(R.string.url_info_news), getString(R.string.button_news));
			}
		});

		findViewById(R.id.button_company_profile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoPage(getString(R.string.url_info_company_profile), getString(R.string.button_company_profile));
			}
		});

		findViewById(R.id.button_company_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoPage(getString(R.string.url_info_company_history), getString(R.string.button_company_history));
			}
		});

		findViewById(R.id.button_arnold_biber_prize).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoPage(getString(R.string.url_info_arnold_biber_prize), getString(R.string.button_arnold_biber_prize));
			}
		});

		findViewById(R.id.button_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoPage(getString(R.string.url_info_location), getString(R.string.button_location));
			}
		});

		findViewById(R.id.button_hotlines_contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoPage(getString(R.string.url_info_hotlines_contact), getString(R.string.button_hotlines_contact));
			}
		});

		findViewById(R.id.button_congresses_and_exhibitons).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoPage(getString(R.string.url_info_congresses_and_exhibitions), getString(R.string.button_congresses_and_exhibitions));
			}
		});

		findViewById(R.id.button_career).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoPage(getString(R.string.url_info_career), getString(R.string.button_career));
			}
		});

		findViewById(R.id.button_press).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoPage(getString(R.string.url_info_press), getString(R.string.button_press));
			}
		});

		findViewById(R.id.button_legal_information).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoPage(getString(R.string.url_info_legal_information), getString(R.string.button_legal_information));
			}
		});
	}

	private void startSendEmailActivity(String to, String subject, String text) {
		// Each extra below is added only when its argument is non-null, so a null leaves that
		// field unset rather than empty.
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		if (to != null) {
			// EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in one.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		}
		if (subject != null) {
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (text != null) {
			// The body is parsed as HTML, so markup in the resource string becomes styled text
			// rather than literal tags.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
		}
		// Any exception from the first start, such as ActivityNotFoundException when no app
		// matches, triggers exactly one retry. An exception from the retry propagates to the click
		// handler.
		try {
			startActivity(emailIntent);
		} catch (Exception e) {
			// Retry with the "text/plain" MIME type
			emailIntent.setType("text/plain");
			startActivity(emailIntent);
		}
	}

	private void showInfoPage(String htmlPage, String title) {
		// Explicit intent; WebViewActivity reads the URL from WEB_LINK and the action bar title
		// from TITLE.
		final Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra(Constants.Extras.WEB_LINK, htmlPage);
		intent.putExtra(Constants.Extras.TITLE, title);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setTitle(R.string.menu_info);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final Rect windowBounds = new Rect();
		// Bounds of the decor view; a touch outside them finishes the screen but is still
		// dispatched below.
		getWindow().getDecorView().getHitRect(windowBounds);

		// Close the activity when touched outside of its window
		if (!windowBounds.contains((int) ev.getX(), (int) ev.getY())) {
			finish();
		}
		return super.dispatchTouchEvent(ev);
	}
}
