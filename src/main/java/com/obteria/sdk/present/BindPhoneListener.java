/*
 * Callbacks for the code-request and phone-binding responses, each taking the raw response text.
 */
package com.obteria.sdk.present;

public interface BindPhoneListener {
	void getCodeCallback(String response);

	void bindPhoneSuccess(String response);
}
