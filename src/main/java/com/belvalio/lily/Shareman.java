/*
 * Opens a share page in an in-app WebView that uses the same layout and menu as the web viewer.
 * launch builds the share URL from the given text: type 0 makes a tweet and type 1 a Facebook
 * share link. It then starts this activity with Browser false so links stay inside the WebView.
 * Any other type returns without doing anything.
 */
package com.belvalio.lily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvenor.rnhotaru.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Shareman extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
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
		// Same menu handling as the web viewer: back walks the WebView history and exit finishes
		// the activity.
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

	public static void launch(final int type, final String text)
			throws UnsupportedEncodingException {
		String urlLaunch = null;
		switch (type) {
		// twitter
		case 0:
			// The whole text is URL-encoded as the tweet body, and the url parameter is left
			// empty.
			urlLaunch = String.format(
					"https://twitter.com/intent/tweet?text=%s&url=",
					URLEncoder.encode(text, "UTF-8"));
			break;

		// facebook
		case 1:
			// Takes the last space-separated word as the link, so "Try this abc" gives "abc". Text
			// with no space is used whole, because lastIndexOf returns -1 and substring(0) keeps
			// everything.
			String link = text.substring(text.lastIndexOf(" ") + 1);
			urlLaunch = String.format(
					"http://www.facebook.com/sharer.php?u=%s", URLEncoder
							.encode(link, "UTF-8"));
			break;

		default:
			return;
		}

		Activity act = Cocos2dxHelper.getActivity();
		Intent intent = new Intent(act, Shareman.class);
		intent.putExtra("URL", urlLaunch);
		intent.putExtra("Browser", false);
		act.startActivity(intent);
	}
}
