/*
 * Reads orientation and screen size from the system resources, and draws a dialog's window into a
 * bitmap.
 */
package com.obteria.sdk.tools;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ScreenUtils {

	public static boolean isLandscape() {
		return Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/** 弹窗截图 */
	public static Bitmap screenShot(Dialog dialog) {
		View view = dialog.getWindow().getDecorView();
		// The decor view must already be laid out, because a width or height of zero makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
