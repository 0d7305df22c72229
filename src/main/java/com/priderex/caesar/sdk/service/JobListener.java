package com.priderex.caesar.sdk.service;

/**
 * Told by an IPriderexJobService when its job is done.
 */
public interface JobListener {
	void jobFinished();
}
