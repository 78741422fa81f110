/*
 * Stand-in for the high-score service's client, which can't be had here (see the README).
 */
package com.scoreloop.client.android.core.model;

/**
 * Receives the outcome of an asynchronous request: its value, or the error it failed with.
 */
public interface Continuation<T> {
	void withValue(T value, Exception error);
}
