/*
 * Receives registration results: the raw response from quick or normal registration, or a failure.
 */
package com.obteria.sdk.present;

public interface RegistListener {
	void fastRegistCallback(String reponse);

	void registCallback(String reponse);

	void registFail();
}
