/*
 * Shows a URL in an in-app WebView with a menu for going back and closing. launch opens this
 * activity for URLs that start with http and hands any other URL to the ACTION_VIEW handler. When
 * Browser is false, a WebViewClient whose shouldOverrideUrlLoading returns false keeps clicked
 * links inside the WebView. When Browser is true, no client is set and link handling is left to
 * the WebView default.
 */
package com.belvalio.lily;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvenor.rnhotaru.R;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MyWebView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		// Expects the URL and Browser extras that launch puts on the intent.
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("URL");
		boolean browser = extras.getBoolean("Browser");
		WebView webView = findViewById(R.id.webView1);
		if (!browser)
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}
			});
		webView.loadUrl(url);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.web_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Back steps through the WebView history and exit finishes the activity; other items
		// return false so the system can handle them.
		switch (item.getItemId()) {
		case R.id.it_back:
			WebView webView = findViewById(R.id.webView1);
			webView.goBack();
			return true;

		case R.id.it_exit:
			finish();
			return true;

		default:
			break;
		}
		return false;
	}

	public static void launch(final String url, final boolean openBrowser) throws Exception {
		Activity act = Cocos2dxHelper.getActivity();
		if (url != null && url.startsWith("http")) {
			try {
				Intent intent = new Intent(act, MyWebView.class);
				intent.putExtra("URL", url);
				intent.putExtra("Browser", openBrowser);
				act.startActivity(intent);
			} catch (Exception e) {
				Log.e("lily", "Error:", e);
				throw e;
			}
		} else {
			// Schemes other than http are left to whichever app handles ACTION_VIEW for that URI.
			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
}
