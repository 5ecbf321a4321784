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
	public static final String TAG_PREFIX = "worker_";

	private final WorkerHandlerThread mWorkerHandlerThread = new WorkerHandlerThread();

	private Handler mWorkerHandler;

	private Handler mCallbackHandler;

	/**
	 * The thread and both handlers are ready when this returns, so the owner can send before the
	 * transaction that adds the worker has run.
	 */
	public static WorkerFragment newInstance(AsyncTaskInterface asyncTaskInterface)
	{
		WorkerFragment workerFragment = new WorkerFragment();
		workerFragment.setRetainInstance(true);
		workerFragment.setTargetFragment((Fragment) asyncTaskInterface, 0);
		workerFragment.mWorkerHandlerThread.start();

		workerFragment.mWorkerHandler = new Handler(workerFragment.mWorkerHandlerThread.getLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				AsyncTaskInterface owner = workerFragment.getOwner();
				Object result = owner == null ? null : owner.handleMessageInBackground(msg.what, msg);
				// A null result posts nothing.
				if (result != null)
				{
					MessageUtils.sendMessage(workerFragment.mCallbackHandler, msg.what, result);
				}
			}
		};

		workerFragment.mCallbackHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				AsyncTaskInterface owner = workerFragment.getOwner();
				// An owner that has left its activity gets nothing more.
				if (owner != null && ((Fragment) owner).isAdded())
				{
					owner.onPostHandleMessage(msg.what, msg);
				}
			}
		};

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
		mCallbackHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
