/*
 * Checks Identifer's digests on a device whose IMEI is set by GameHost.startGame and whose Wi-Fi
 * reports a fixed MAC address. The expected values are pinned hex digests. The salted and unsalted
 * calls must give different results, and removing the IMEI must switch the salted digest to the
 * MAC-based one.
 */
package com.belvalio.lily;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.melvenor.rnhotaru.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class IdentiferTest {
    private Activity game;

    @Before
    public void setUp() {
        game = GameHost.startGame();
        // The MAC is placed on a WifiInfo that the WifiManager then returns from
        // getConnectionInfo.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @Test
    public void theImeiIsHashedWithTheSaltBeforeTheMacAddress() {
        assertEquals("d039425b29371bc1e677d97d17a301c3", Identifer.getIdentifier("game")); // md5 of "game / IMEI: 356938035643809"
        assertEquals("ac67ae81a233372e2912aadf99122515", Identifer.getIdentifier());
    }

    @Test
    public void withoutAnImeiTheMacAddressIsHashed() {
        // A null device id stands for a device with no IMEI.
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);

        assertEquals("9c4f7638972d237c5bbca88425fc7c8a", Identifer.getIdentifier("game")); // md5 of "game / MAC: 0a:1b:2c:3d:4e:5f"
    }
}
