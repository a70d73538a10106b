/*
 * Opens the intent's "url" extra in a viewer, reports action 90001 for the task and message ids,
 * then closes itself.
 */
package com.abc.abc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.igexin.sdk.PushManager;

public class ClickReceiver extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// If no activity can view the url, the exception is only printed, so feedback and finish
		// still run.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url"))));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		PushManager.getInstance().sendFeedbackMessage(this, intent.getStringExtra("getTaskid"),
				intent.getStringExtra("getMessageid"), 90001);
		finish();
	}
}
