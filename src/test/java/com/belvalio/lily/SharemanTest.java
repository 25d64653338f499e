/*
 * Checks the URL the share screen loads for each type. Type 0 loads the tweet intent with the
 * whole text form-encoded and an empty url parameter. Type 1 loads the sharer with only the text's
 * last space-separated word, which here is the link. Any other type starts no activity.
 */
package com.belvalio.lily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.melvenor.rnhotaru.GameHost;
import com.melvenor.rnhotaru.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharemanTest {
    private static final String TEXT = "I cleared stage 3! https://example.com/game";
    private Activity game;

    @Before
    public void setUp() {
        game = GameHost.startGame();
    }

    private String shared(int type) throws Exception {
        // Each call launches and then builds the screen from the next started intent, so two calls
        // in one test each see their own intent.
        Shareman.launch(type, TEXT);
        Shareman screen = GameHost.open(game, Shareman.class);
        return shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void twitterGetsTheWholeTextAndFacebookItsLastWord() throws Exception {
        // Spaces become + while !, : and / become percent escapes, as URL form encoding gives
        // them.
        assertEquals("https://twitter.com/intent/tweet?text=I+cleared+stage+3%21+https%3A%2F%2Fexample.com%2Fgame&url=", shared(0));
        assertEquals("http://www.facebook.com/sharer.php?u=https%3A%2F%2Fexample.com%2Fgame", shared(1));
    }

    @Test
    public void anotherTypeStartsNothing() throws Exception {
        Shareman.launch(2, TEXT);

        // A null next intent shows that launch started nothing.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
