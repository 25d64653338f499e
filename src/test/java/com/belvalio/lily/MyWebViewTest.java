/*
 * Checks MyWebView.launch in two cases. An https URL starts the MyWebView screen, which loads the
 * URL into webView1 and offers a menu whose exit item finishes the screen. A URL not starting with
 * http is handed to the system as an ACTION_VIEW intent instead.
 */
package com.belvalio.lily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import com.melvenor.rnhotaru.GameHost;
import com.melvenor.rnhotaru.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {
    private Activity game;

    @Before
    public void setUp() {
        game = GameHost.startGame();
    }

    @Test
    public void anHttpUrlLoadsInTheWebViewScreenWhoseMenuExits() throws Exception {
        MyWebView.launch("https://example.com/news", false);
        // launch only records the start; GameHost.open builds the screen from that intent, so its
        // creation loads the URL.
        MyWebView web = GameHost.open(game, MyWebView.class);

        assertEquals("https://example.com/news", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
        Menu menu = new RoboMenu(web);
        web.onCreateOptionsMenu(menu);
        assertEquals("Back", menu.findItem(R.id.it_back).getTitle().toString());
        // onOptionsItemSelected returns true for a handled item, and isFinishing shows that exit
        // finished the screen.
        assertTrue(web.onOptionsItemSelected(menu.findItem(R.id.it_exit)));
        assertTrue(web.isFinishing());
    }

    @Test
    public void aUrlNotStartingWithHttpGoesToActionView() throws Exception {
        MyWebView.launch("market://details?id=com.melvenor.rnhotaru", false);

        // No screen is built in this case, because the started intent itself is the result.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.melvenor.rnhotaru", started.getDataString());
    }
}
