/*
 * Callback contract for task progress, success with a result of type R, or failure with a message.
 */
package com.zenlavik.ctrl;

public interface OnResultListener<R> {
	int TYPE_PTP = 1;
	int TYPE_RTSP = 2;

	public abstract void onProgressed(int taskType, int id, int progress);

	public abstract void onSucceeded(int taskType, int id, R result);

	public abstract void onFailed(int taskType, int id, String errMsg);

}
