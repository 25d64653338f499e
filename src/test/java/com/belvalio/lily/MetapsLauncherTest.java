/*
 * Checks the offer-wall launch by reading the last entry that Factory records, a slash-joined
 * string of the arguments handed on. The third field is 0 until FLAG_DEBUGGABLE is set on the
 * game's application info, and 1 after that. The app secret does not appear in the recorded
 * string.
 */
package com.belvalio.lily;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.melvenor.rnhotaru.GameHost;

import net.metaps.sdk.Factory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetapsLauncherTest {
    private static String lastLaunch() {
        return Factory.launches.get(Factory.launches.size() - 1);
    }

    @Test
    public void theOfferWallOpensWithTheDebugFlagOnlyWhenDebuggable() {
        Activity game = GameHost.startGame();
        MetapsLauncher.launch("player-1", "rnhotaru", "app-secret", "secret-id");
        assertEquals("player-1/rnhotaru/0/secret-id/", lastLaunch());

        // The flag is ORed into the live ApplicationInfo, so the second launch sees it without a
        // new activity.
        game.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MetapsLauncher.launch("player-1", "rnhotaru", "app-secret", "secret-id");
        assertEquals("player-1/rnhotaru/1/secret-id/", lastLaunch());
    }
}
