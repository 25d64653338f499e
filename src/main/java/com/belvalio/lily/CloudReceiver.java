/*
 * Turns incoming push-messaging broadcasts into notifications. Error and deleted-message events
 * are only logged. An ordinary message is shown with its title and text taken from the intent's
 * title and text extras. Tapping that notification opens NativeActivity.
 */
package com.belvalio.lily;

import android.app.NativeActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melvenor.rnhotaru.R;

public class CloudReceiver extends BroadcastReceiver { 
    final String TAG = "CloudReceiver";
    
    
    /**
     * Every notification gets a PendingIntent with request code 0 that launches NativeActivity.
     */
    private final PendingIntent createContentIntent(Context context){
        Intent notificationIntent = new Intent(
                context, NativeActivity.class);
        return PendingIntent.getActivity(context, 0, notificationIntent,
                        Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    
    private final NotificationManager  getNotificationManager(Context context) {
		 return (NotificationManager)context
				 .getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Posts under id 1, so each call replaces the previous notification with that id; onReceive
	 * posts under id 0, so the two never replace each other.
	 */
	public final void sendNotification(Context context, Notification noti)
	{
		getNotificationManager(context).notify(1, noti);
	}
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    	NotificationManager notManager = (NotificationManager)context
				 .getSystemService(Context.NOTIFICATION_SERVICE);
    	
        // Message types other than the three compared below, including null, fall through and are
        // ignored.
        String messageType = gcm.getMessageType(intent);
        if( "send_error".equals(messageType) ) {
        	Log.e(TAG,"Cloud Error");
        } else if( "deleted_messages".equals(messageType) ) {
        	Log.e(TAG,"Cloud Deleted");
        } else if( "gcm".equals(messageType) ) {
        	// Auto-cancel is off, so the notification stays after it is tapped; setDefaults(0)
        	// turns off the default sound, vibration and lights.
        	NotificationCompat.Builder b = new NotificationCompat.Builder(context);
            b.setContentIntent(createContentIntent(context))
                    .setAutoCancel(false) 
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setDefaults(0)
	                .setPriority(Notification.PRIORITY_MAX)
	                .setWhen(System.currentTimeMillis())
	                .setContentTitle(intent.getStringExtra("title"))
	                .setContentText(intent.getStringExtra("text"))
	                ;
	        Notification not = b.build();
        	// The fixed id 0 makes each new message replace the previous one instead of stacking.
        	notManager.notify(0, not);
        }
    }
}
