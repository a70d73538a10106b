/*
 * A plain View that adds nothing beyond constructing with a context.
 */
package com.abc.abc;

import android.content.Context;
import android.view.View;

public class WindowView extends View {
	public WindowView(Context context) {
		super(context);
	}
}
