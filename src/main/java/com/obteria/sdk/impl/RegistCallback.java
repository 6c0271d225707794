/*
 * Turns an HTTP result into RegistListener calls: the raw response body goes to registCallback,
 * and any failure goes to registFail without its type.
 */
package com.obteria.sdk.impl;

import com.obteria.sdk.present.RegistListener;
import com.obteria.sdk.tools.HttpUtils_2;

/**
 * 注册回调
 * 
 */
public class RegistCallback implements HttpUtils_2.HttpSingleListener {
	/**
	 * Protected so that subclasses can send a success to a different listener method.
	 */
	protected RegistListener mListener;

	public RegistCallback(RegistListener listener) {
		mListener = listener;
	}

	@Override
	public void onSuccess(String response) {
		mListener.registCallback(response);
	}

	@Override
	public void onFailed(int type) {
		mListener.registFail();
	}
}
