/*
 * Shared between a worker and the code that started it. The worker sets the total, calls
 * updateProgress as it goes and checks isCancelled, while another thread may call requestCancel at
 * any time.
 */
package com.bralavik.core.utils;

/**
 * Passed into a long running method (see ABFileUtils.saveToFile, Utils.convertStreamToString) so
 * the method can report its progress and notice when the caller asks it to stop.
 */
public class ABMethodCommunicator {

	public interface ABMethodCommunicatorListener {
		/** @param progress percent done, 0..100 */
		void onProgressUpdate(int progress);
	}

	private ABMethodCommunicatorListener mListener;
	/** Total units of work; 0 while not known, and then no progress is reported. */
	private int mTotalProgress = 0;
	/** Set from another thread by requestCancel. */
	private volatile boolean mCancelled = false;

	public ABMethodCommunicator(ABMethodCommunicatorListener listener) {
		mListener = listener;
	}

	public void setTotalProgress(int totalProgress) {
		mTotalProgress = totalProgress;
	}

	/**
	 * Reports current as a percent of the total, e.g. 512 of 2048 gives 25. Values past the total
	 * give 100.
	 */
	public void updateProgress(int current) {
		if (mListener != null && mTotalProgress > 0) {
			// The product is taken as a long so that a large current cannot overflow before the
			// division; for example, 30000000 of 40000000 gives 75 rather than a wrapped negative
			// number. Negative results are clamped to 0.
			long percent = (long) current * 100 / mTotalProgress;
			mListener.onProgressUpdate((int) Math.max(0, Math.min(100, percent)));
		}
	}

	public void requestCancel() {
		mCancelled = true;
	}

	public boolean isCancelled() {
		return mCancelled;
	}
}
