/*
 * Reacts to the push library's broadcasts. A received push is only logged, while an opened
 * notification starts TabbedMainActivity in a new task, with the push's identifying extras copied
 * across.
 */
package com.lordenia.bluelion.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lordenia.bluelion.reading.TabbedMainActivity;
import com.urbanairship.push.PushManager;

/**
 * receives the pushes. The notification itself is shown by the push library; when the user opens
 * it, TabbedMainActivity starts with the push's extras, which tell it what to show.
 */
public class IntentReceiver extends BroadcastReceiver {

	private static final String TAG = "IntentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
			Log.i(TAG, "push received, type: " + intent.getStringExtra("type"));
		} else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Intent launch = new Intent(context, TabbedMainActivity.class);
			// started from a receiver, so it needs a task of its own
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Missing extras are copied as null strings, so the launched activity always sees the
			// same keys.
			launch.putExtra("notify_key", intent.getStringExtra("notify_key"));
			launch.putExtra("type", intent.getStringExtra("type"));
			launch.putExtra("news_id", intent.getStringExtra("news_id"));
			launch.putExtra("id", intent.getStringExtra("id"));
			// push extras come as text; TabbedMainActivity reads article_id as a long
			Object articleId = (intent.getExtras() == null) ? null : intent.getExtras().get("article_id");
			if (articleId != null) {
				// toString accepts the extra whether it came as text or as a number: "42" and 42
				// both become the long 42.
				launch.putExtra("article_id", Long.valueOf(articleId.toString()));
			}
			context.startActivity(launch);
		}
	}
}
