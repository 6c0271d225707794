/*
 * Declares only a nested callback interface, called when a dialog is closed.
 */
package com.obteria.sdk.activity;

public class BindPhoneActivity {

	/**
	 * 弹窗关闭回调
	 */
	public interface DialogCancelCallback {
		void dialogCancel();
	}
}
