/*
 * Stand-in for Google Cloud Messaging's client (its library is not on Maven Central): registration
 * hands out a new opaque id for each registration, and the message type is read from the intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context context_;

	private GoogleCloudMessaging(Context context) {
		context_ = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		for (String sender : senderIds) {
			if (sender == null || sender.isEmpty()) {
				throw new IOException("INVALID_SENDER");
			}
		}
		// The id is made locally with no network call, unlike the real register.
		return context_.getPackageName() + ":" + UUID.randomUUID();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return (type == null) ? "gcm" : type;
	}
}
