/*
 * Tests startup registration against a local device API server whose URL reaches the code through
 * the lily.deviceApi system property. A startup call gets a GCM registration id, keeps it in the
 * GCM_REG_ID preferences under RegId, and posts it with the project id and the device identifier,
 * and the tests read those posts from the server's registrations. Clearing lily.senderId, which
 * GameHost.startGame sets, makes registration fail, so a reused stored id can be told apart from a
 * fresh one.
 */
package com.belvalio.lily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.melvenor.rnhotaru.GameHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceApiServer;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private Activity game;
    private DeviceApiServer server;

    @Before
    public void setUp() throws Exception {
        game = GameHost.startGame();
        server = new DeviceApiServer();
        System.setProperty("lily.deviceApi", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String storedId() {
        return game.getSharedPreferences("GCM_REG_ID", Context.MODE_PRIVATE).getString("RegId", null);
    }

    @Test
    public void startupRegistersWithGcmStoresTheIdAndReportsItToTheDeviceApi() throws Exception {
        Entrypoint.onStartup("project-1");
        // The test waits on the server's registrations rather than on the call's return, idling
        // the main looper until the post has arrived.
        GameHost.idleUntil(() -> !server.registrations.isEmpty());

        // Only the prefix of the stored id is pinned; the rest is whatever the registration
        // produced.
        assertTrue(storedId().startsWith("com.melvenor.rnhotaru:"));
        assertEquals(storedId(), server.registrations.get(0).get("device_id"));
        assertEquals("project-1", server.registrations.get(0).get("project_id"));
        assertEquals(Identifer.getIdentifier(), server.registrations.get(0).get("secret"));
    }

    @Test
    public void aStoredIdIsReusedWithoutRegisteringAgain() {
        game.getSharedPreferences("GCM_REG_ID", Context.MODE_PRIVATE).edit().putString("RegId", "stored-id").commit();
        System.clearProperty("lily.senderId"); // registering would now fail

        // Cloud.onStartup returns an Either, and Right here, with no sender id set, means the
        // stored id was used instead of a new registration.
        assertTrue(new Cloud(game).onStartup("project-1").isRight());
        // Registrations is read without idling, so the post from Cloud.onStartup has already
        // finished by the time it returns.
        assertEquals("stored-id", server.registrations.get(0).get("device_id"));
    }

    @Test
    public void aFailedRegistrationPostsNothing() {
        System.clearProperty("lily.senderId");

        assertFalse(new Cloud(game).onStartup("project-1").isRight());
        assertTrue(server.registrations.isEmpty());
        // A failed registration leaves RegId absent rather than storing any value.
        assertFalse(game.getSharedPreferences("GCM_REG_ID", Context.MODE_PRIVATE).contains("RegId"));
    }

    @Test
    public void aNon200AnswerOrBadJsonGivesLeft() throws Exception {
        // Pointing at a path that the server does not serve gives the non-200 case.
        System.setProperty("lily.deviceApi", server.url().replace("/api/device.php", "/missing"));
        assertFalse(new Cloud(game).onStartup("project-1").isRight());

        // A second server on a port chosen by the system answers 200 with an HTML body, so only
        // the JSON parsing can fail.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        try {
            System.setProperty("lily.deviceApi", "http://127.0.0.1:" + bad.getAddress().getPort() + "/");
            assertFalse(new Cloud(game).onStartup("project-1").isRight());
        } finally {
            // stop(0) closes the server at once, and finally stops it even when the assertion
            // fails.
            bad.stop(0);
        }
    }
}
