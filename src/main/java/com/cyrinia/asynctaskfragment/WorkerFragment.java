/*
 * Runs a Looper thread for an owning fragment and bridges its messages. The worker handler calls
 * the owner's handleMessageInBackground on that thread and forwards a non-null result to the
 * callback handler, which calls onPostHandleMessage on the main thread. Retaining the instance
 * keeps the thread and its queue alive across configuration changes, and onDestroy stops both.
 */
package com.cyrinia.asynctaskfragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;

/**
 * Retained fragment without a view that owns one WorkerHandlerThread. Its owner is kept as the
 * target fragment, so after a configuration change the retained worker reaches the new owner.
 */
public class WorkerFragment extends Fragment
{
	/**
	 * AsyncTaskFragment adds and finds workers under this prefix plus the owner's tag.
	 */
	public static final String TAG_PREFIX = "worker_";

	private final WorkerHandlerThread mWorkerHandlerThread = new WorkerHandlerThread();

	private final Handler mWorkerHandler;

	private final Handler mCallbackHandler;

	/**
	 * The thread and both handlers are ready when this returns, so the owner can send before the
	 * transaction that adds the worker has run. A worker that its FragmentManager re-creates from
	 * saved state, as for pages inside another fragment, gets its own ones the same way.
	 */
	public WorkerFragment()
	{
		mWorkerHandlerThread.start();

		mWorkerHandler = new Handler(mWorkerHandlerThread.getLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				AsyncTaskInterface owner = getOwner();
				// With no owner the message is consumed and nothing is posted back.
				Object result = owner == null ? null : owner.handleMessageInBackground(msg.what, msg);
				// A null result posts nothing.
				if (result != null)
				{
					MessageUtils.sendMessage(mCallbackHandler, msg.what, result);
				}
			}
		};

		mCallbackHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				AsyncTaskInterface owner = getOwner();
				// An owner that has left its activity gets nothing more.
				if (owner != null && ((Fragment) owner).isAdded())
				{
					owner.onPostHandleMessage(msg.what, msg);
				}
			}
		};
	}

	public static WorkerFragment newInstance(AsyncTaskInterface asyncTaskInterface)
	{
		WorkerFragment workerFragment = new WorkerFragment();
		// Retained, so the worker and its thread, already started by the constructor, survive the
		// owner's re-creation.
		workerFragment.setRetainInstance(true);
		workerFragment.setTargetFragment((Fragment) asyncTaskInterface, 0);
		return workerFragment;
	}

	public Handler getWorkerHandler()
	{
		return mWorkerHandler;
	}

	public Handler getCallbackHandler()
	{
		return mCallbackHandler;
	}

	private AsyncTaskInterface getOwner()
	{
		return (AsyncTaskInterface) getTargetFragment();
	}

	@Override
	public void onDestroy()
	{
		// Messages already due still run, later ones are dropped.
		mWorkerHandlerThread.quitSafely();
		// Clearing with null drops every pending result and UI message, so none reaches an owner
		// after the worker is gone.
		mCallbackHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
