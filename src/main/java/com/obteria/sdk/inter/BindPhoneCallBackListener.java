/*
 * A single-method callback that carries an integer result once a phone is bound.
 */
package com.obteria.sdk.inter;

public interface BindPhoneCallBackListener {
	void onBindPhoneSuccess(int result);
}
