// Stand-in for the push SDK, which no registry serves: feedback is logged, nothing is sent.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private static final PushManager instance = new PushManager();
	private Context context;

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		this.context = context;
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		if (this.context == null) {
			return false;
		}
		Log.i("PushManager", "feedback " + taskid + " " + messageid + " " + actionid);
		return true;
	}
}
