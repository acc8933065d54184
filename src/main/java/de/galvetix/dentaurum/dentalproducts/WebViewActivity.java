/*
 * Shows one web page, given as WEB_LINK with a TITLE in the intent, in a JavaScript-enabled
 * WebView with pinch zoom. A progress view is installed as the action bar's custom view.
 * MainWebClient shows it while a page loads and hides it when loading finishes. Back walks the
 * WebView history before leaving. The activity finishes whenever it stops or the home button is
 * pressed.
 */
package de.galvetix.dentaurum.dentalproducts;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import de.galvetix.dentaurum.dentalproducts.kiosk.Constants;

public class WebViewActivity extends SherlockActivity {

	private WebView mainWebView;
	private View mCustomView;
	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		final Bundle args = getIntent().getExtras();
		final String webLink = args.getString(Constants.Extras.WEB_LINK);
		final String title = args.getString(Constants.Extras.TITLE);

		actionBar = getSupportActionBar();
		actionBar.setTitle(title);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Inflated once. Later it is only shown or hidden through setDisplayShowCustomEnabled.
		mCustomView = getLayoutInflater().inflate(R.layout.action_bar_progress, null);
		actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mainWebView = (WebView) findViewById(R.id.web_view);
		mainWebView.getSettings().setBuiltInZoomControls(true);
		// setDisplayZoomControls exists only from Honeycomb on. There, pinch zoom stays but the
		// on-screen zoom buttons are hidden.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			mainWebView.getSettings().setDisplayZoomControls(false);
		}
		mainWebView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to a browser.
		mainWebView.setWebViewClient(new MainWebClient());
		mainWebView.loadUrl(webLink);
	}

	public class MainWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			actionBar.setDisplayShowCustomEnabled(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			actionBar.setDisplayShowCustomEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		if (mainWebView.canGoBack()) {
			mainWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStop() {
		// Finishing on stop means that leaving the screen by any route discards it, so returning
		// shows the caller instead of this page.
		finish();
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow closes the screen directly, without walking back through the WebView
			// history.
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
