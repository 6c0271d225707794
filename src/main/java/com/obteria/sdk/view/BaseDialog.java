/*
 * A dialog that uses a style resource looked up by name; the constructor calls show(), so creating
 * one displays it at once.
 */
package com.obteria.sdk.view;

import android.app.Dialog;
import android.content.Context;

/**
 * 弹窗基类: 样式wan3456_Detail_dialog,创建即显示
 * 
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context, context.getResources().getIdentifier("wan3456_Detail_dialog", "style",
				context.getPackageName()));
		show();
	}

	/** 子类在此设置布局 */
	public void initUI(Context context) {
	}
}
