/*
 * Builds WebViewActivity with WEB_LINK and TITLE extras and checks it through the shadow WebView:
 * the loaded URL, the title, the progress indicator, and the up and back behaviour. Page load
 * callbacks are called by hand on the WebViewClient the activity installed, so no page is actually
 * fetched.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;

import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	private static final String URL = "https://www.example.com/info/news";

	private ActivityController<WebViewActivity> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private WebViewActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra(Constants.Extras.WEB_LINK, URL)
				.putExtra(Constants.Extras.TITLE, "News");
		controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		return controller.get();
	}

	private static boolean showsProgress(WebViewActivity activity) {
		// The progress view counts as shown while the action bar's DISPLAY_SHOW_CUSTOM flag is
		// set.
		return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0;
	}

	/** Loads the url under the title, shows the progress view only while a page loads; up closes. */
	@Test
	public void loadsUrlWithProgressWhileLoadingAndUpCloses() {
		WebViewActivity activity = start();
		WebView webView = (WebView) activity.findViewById(R.id.web_view);
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
		assertEquals("News", activity.getSupportActionBar().getTitle());
		assertFalse(showsProgress(activity));
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Starting a load turns the progress view on and finishing it turns it off; the favicon
		// argument is null.
		client.onPageStarted(webView, URL, null);
		assertTrue(showsProgress(activity));
		client.onPageFinished(webView, URL);
		assertFalse(showsProgress(activity));
		// The home item must be handled, so it returns true, and it must finish the activity.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
	}

	/** Back goes back in the history while there is one, then closes. */
	@Test
	public void backWalksHistoryThenCloses() {
		WebViewActivity activity = start();
		ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.web_view));
		// The first back, with history, calls goBack once and keeps the screen. The second,
		// without history, leaves the count at 1 and finishes.
		webView.setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, webView.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		webView.setCanGoBack(false);
		activity.onBackPressed();
		assertEquals(1, webView.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}
}
