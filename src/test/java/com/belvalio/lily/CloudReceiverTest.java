/*
 * Sends the app a GCM RECEIVE broadcast carrying a title and text, then reads back what the
 * notification manager holds. A plain message must become notification id 0, with the launcher
 * icon and a content intent that opens NativeActivity. The send_error and deleted_messages types
 * must post nothing.
 */
package com.belvalio.lily;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NativeActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melvenor.rnhotaru.GameHost;
import com.melvenor.rnhotaru.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CloudReceiverTest {
    private Activity game;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        game = GameHost.startGame();
        notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void push(String messageType) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Hotaru").putExtra("text", "New stage!");
        // A null type leaves message_type out entirely, which is the plain data-message case.
        if (messageType != null) {
            intent.putExtra("message_type", messageType);
        }
        game.sendBroadcast(intent);
        // The broadcast is delivered through the main looper, so idling it runs the receiver
        // before any assertion reads the notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGcmMessageBecomesNotificationZeroThatOpensTheGame() {
        push(null);

        Notification n = notifications.getNotification(0);
        assertEquals("Hotaru", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New stage!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
        // The pending intent's saved intent names the activity that a tap on the notification
        // starts.
        assertEquals(NativeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void errorAndDeletedMessagesPostNoNotification() {
        push("send_error");
        push("deleted_messages");

        // A count of zero after both pushes shows that each of the two message types was ignored.
        assertEquals(0, notifications.size());
    }
}
