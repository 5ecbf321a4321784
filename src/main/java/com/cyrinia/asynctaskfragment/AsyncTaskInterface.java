/*
 * Contract between a fragment and its WorkerFragment. The implementer supplies a tag and two
 * callbacks, and in return gets send, query and remove methods split into a worker-thread family
 * and a UI-thread family. Worker sends end in handleMessageInBackground and UI sends in
 * onPostHandleMessage, and a worker result becomes a UI message with the same what. Each family
 * has plain, delayed and at-time forms.
 */
package com.cyrinia.asynctaskfragment;

import android.os.Bundle;
import android.os.Message;

/**
 * What a fragment offers to run work on its WorkerFragment's thread and to get the results back on
 * the UI thread.
 */
public interface AsyncTaskInterface
{
	/**
	 * The worker is added under WorkerFragment.TAG_PREFIX plus this tag.
	 */
	String getUniqueFragmentTag();

	/**
	 * Runs on the worker thread. A non-null result is handed to onPostHandleMessage in msg.obj.
	 */
	Object handleMessageInBackground(int what, Message msg);

	/**
	 * Runs on the UI thread.
	 */
	void onPostHandleMessage(int what, Message msg);

	/**
	 * After this call the worker's thread is stopped, and AsyncTaskFragment's message methods have
	 * no worker left to use.
	 */
	void destroyWorkerFragment();
	/**
	 * Worker-thread family: each message is handled by handleMessageInBackground, one at a time,
	 * in send order for equal due times.
	 */
	void sendEmptyMessageToWorkerThread(int what);
	void sendMessageToWorkerThread(int what, Bundle bundle);
	void sendMessageToWorkerThread(int what, Object obj);
	void sendMessageToWorkerThread(int what, Bundle bundle, Object obj);
	void sendMessageToWorkerThread(int what, int arg1, int arg2);
	void sendMessageToWorkerThread(int what, int arg1, int arg2, Object obj);
	void sendMessageToWorkerThread(Message msg);
	/**
	 * delayMillis counts from the call. uptimeMillis in the at-time forms below is an absolute
	 * SystemClock.uptimeMillis() value.
	 */
	void sendEmptyMessageDelayedToWorkerThread(int what, long delayMillis);
	void sendMessageDelayedToWorkerThread(int what, Bundle bundle, long delayMillis);
	void sendMessageDelayedToWorkerThread(int what, Object obj, long delayMillis);
	void sendMessageDelayedToWorkerThread(int what, Bundle bundle, Object obj, long delayMillis);
	void sendMessageDelayedToWorkerThread(int what, int arg1, int arg2, long delayMillis);
	void sendMessageDelayedToWorkerThread(int what, int arg1, int arg2, Object obj, long delayMillis);
	void sendMessageDelayedToWorkerThread(Message msg, long delayMillis);
	void sendEmptyMessageAtTimeToWorkerThread(int what, long uptimeMillis);
	void sendMessageAtTimeToWorkerThread(int what, Bundle bundle, long uptimeMillis);
	void sendMessageAtTimeToWorkerThread(int what, Object obj, long uptimeMillis);
	void sendMessageAtTimeToWorkerThread(int what, Bundle bundle, Object obj, long uptimeMillis);
	void sendMessageAtTimeToWorkerThread(int what, int arg1, int arg2, long uptimeMillis);
	void sendMessageAtTimeToWorkerThread(int what, int arg1, int arg2, Object obj, long uptimeMillis);
	void sendMessageAtTimeToWorkerThread(Message msg, long uptimeMillis);
	/**
	 * UI-thread family: each message goes straight to onPostHandleMessage without passing through
	 * the worker.
	 */
	void sendEmptyMessageToUiThread(int what);
	void sendMessageToUiThread(int what, Bundle bundle);
	void sendMessageToUiThread(int what, Object obj);
	void sendMessageToUiThread(int what, Bundle bundle, Object obj);
	void sendMessageToUiThread(int what, int arg1, int arg2);
	void sendMessageToUiThread(int what, int arg1, int arg2, Object obj);
	void sendMessageToUiThread(Message msg);
	/**
	 * Delayed UI messages share the callback queue with worker results, so a result can arrive
	 * before or after them depending on timing.
	 */
	void sendEmptyMessageDelayedToUiThread(int what, long delayMillis);
	void sendMessageDelayedToUiThread(int what, Bundle bundle, long delayMillis);
	void sendMessageDelayedToUiThread(int what, Object obj, long delayMillis);
	void sendMessageDelayedToUiThread(int what, Bundle bundle, Object obj, long delayMillis);
	void sendMessageDelayedToUiThread(int what, int arg1, int arg2, long delayMillis);
	void sendMessageDelayedToUiThread(int what, int arg1, int arg2, Object obj, long delayMillis);
	void sendMessageDelayedToUiThread(Message msg, long delayMillis);
	void sendEmptyMessageAtTimeToUiThread(int what, long uptimeMillis);
	void sendMessageAtTimeToUiThread(int what, Bundle bundle, long uptimeMillis);
	void sendMessageAtTimeToUiThread(int what, Object obj, long uptimeMillis);
	void sendMessageAtTimeToUiThread(int what, Bundle bundle, Object obj, long uptimeMillis);
	void sendMessageAtTimeToUiThread(int what, int arg1, int arg2, long uptimeMillis);
	void sendMessageAtTimeToUiThread(int what, int arg1, int arg2, Object obj, long uptimeMillis);
	void sendMessageAtTimeToUiThread(Message msg, long uptimeMillis);
	/**
	 * Queries and removals act on the worker-thread queue only.
	 */
	boolean hasMessages(int what);
	boolean hasMessages(int what, Object object);
	void removeMessages(int what);
	void removeMessages(int what, Object object);
}
