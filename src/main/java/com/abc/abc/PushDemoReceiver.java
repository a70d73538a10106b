/*
 * Turns each push broadcast into listener calls. The task and message ids become a PushModel, and
 * the JSON payload is read for title, content, srcurl and subtype. Every listener in
 * ListenerManager's list then gets these values.
 */
package com.abc.abc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDemoReceiver extends BroadcastReceiver {
	public interface NotificationListener {
		void onNotificationReceive(String title, String content, String srcurl, String subtype, PushModel pushModel);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PushModel pushModel = new PushModel(intent.getStringExtra("taskid"), intent.getStringExtra("messageid"));
		try {
			// Invalid JSON skips all listeners, while a missing key only yields an empty string
			// through optString.
			JSONObject payload = new JSONObject(intent.getStringExtra("payload"));
			for (NotificationListener listener : ListenerManager.notificationListener) {
				listener.onNotificationReceive(payload.optString("title"), payload.optString("content"),
						payload.optString("srcurl"), payload.optString("subtype"), pushModel);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
