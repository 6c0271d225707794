/*
 * A registration callback that sends a successful response to the listener's quick-registration
 * method instead; failures still go to registFail.
 */
package com.obteria.sdk.impl;

import com.obteria.sdk.present.RegistListener;

/**
 * 一键注册回调
 * 
 */
public class FastRegistCallback extends RegistCallback {

	public FastRegistCallback(RegistListener listener) {
		super(listener);
	}

	@Override
	public void onSuccess(String response) {
		mListener.fastRegistCallback(response);
	}
}
