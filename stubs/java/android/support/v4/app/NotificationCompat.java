/*
 * Stand-in for the support library's NotificationCompat (Maven Central's only support-v4 lacks
 * setPriority and build): each setter is handed on to the framework's Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
	public static class Builder {
		private final Notification.Builder builder_;

		public Builder(Context context) {
			// The framework builder needs API 11, and its setPriority and build need API 16, while
			// the support library's builder also runs on older levels.
			builder_ = new Notification.Builder(context);
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder_.setContentIntent(intent);
			return this;
		}
		public Builder setAutoCancel(boolean autoCancel) {
			builder_.setAutoCancel(autoCancel);
			return this;
		}
		public Builder setSmallIcon(int icon) {
			builder_.setSmallIcon(icon);
			return this;
		}
		public Builder setDefaults(int defaults) {
			builder_.setDefaults(defaults);
			return this;
		}
		public Builder setPriority(int priority) {
			builder_.setPriority(priority);
			return this;
		}
		public Builder setWhen(long when) {
			builder_.setWhen(when);
			return this;
		}
		public Builder setContentTitle(CharSequence title) {
			builder_.setContentTitle(title);
			return this;
		}
		public Builder setContentText(CharSequence text) {
			builder_.setContentText(text);
			return this;
		}
		public Notification build() {
			return builder_.build();
		}
	}
}
