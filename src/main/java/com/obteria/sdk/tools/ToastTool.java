/*
 * Shows a toast; any time above 2000 picks the long duration, so 0 and 2000 are short and 2500 is
 * long.
 */
package com.obteria.sdk.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastTool {

	public static void showToast(Context context, String mes, int time) {
		Toast.makeText(context, mes, time > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
