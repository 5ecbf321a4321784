/*
 * Lets a fragment run work on a background thread that outlives configuration changes: onAttach
 * finds or adds a retained WorkerFragment under a per-subclass tag, and every send, has and remove
 * call goes through that worker's two handlers. Messages sent to the worker thread reach
 * handleMessageInBackground there, and a non-null result comes back to onPostHandleMessage on the
 * UI thread with the same what. Messages sent to the UI thread skip the worker and reach
 * onPostHandleMessage directly. The save-state flag, shared by onSaveInstanceState, onResume and
 * onDestroy, decides whether the worker is kept for the next instance or removed. The message
 * methods need onAttach to have run first.
 */
package com.cyrinia.asynctaskfragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;

/**
 * Fragment whose messages go through a WorkerFragment looked up by TAG_PREFIX plus
 * getUniqueFragmentTag(). Two instances returning the same tag in one FragmentManager share one
 * worker.
 */
public abstract class AsyncTaskFragment extends Fragment implements AsyncTaskInterface
{
	/**
	 * Set in onSaveInstanceState and cleared in onResume. onDestroy reads it to decide whether the
	 * worker is removed.
	 */
	private boolean mOnSaveInstanceStateDone = false;
	
	/**
	 * Set in onAttach to the worker under this fragment's tag, either found or new. On a fragment
	 * re-created after a configuration change it is the same retained worker as before.
	 */
	private WorkerFragment mWorkerFragment;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// The worker is added to the same manager that holds this fragment, so the tag lookup only
		// sees workers of this manager.
		FragmentManager fm = getFragmentManager();
		// A worker already added under the same tag is reused, so a second one is not added.
		mWorkerFragment = (WorkerFragment) fm.findFragmentByTag(WorkerFragment.TAG_PREFIX + getUniqueFragmentTag());
		
		// A worker found here keeps its thread and its queued messages, so work sent by a previous
		// instance still runs.
		if( mWorkerFragment == null )
		{
			// newInstance makes the worker retained and sets this fragment as its target, which is
			// how its handlers reach the callbacks.
			mWorkerFragment = WorkerFragment.newInstance(this);
			// commit() only schedules the add, so a lookup under this tag can miss it until the
			// transaction has run.
			fm.beginTransaction().add(mWorkerFragment, WorkerFragment.TAG_PREFIX + getUniqueFragmentTag()).commit();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Active again, so a destroy with no further state save counts as final.
		mOnSaveInstanceStateDone = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The flag makes onDestroy leave the worker in place.
		mOnSaveInstanceStateDone = true;
	}
	
	/**
	 * Worked cases: on rotation onSaveInstanceState ran first, so the flag is true and the worker
	 * stays for the re-created fragment to find. When the activity is finishing, the worker is
	 * left to go with the activity. When only this fragment is removed while the activity stays
	 * and no state was saved, the worker is removed, and its onDestroy then stops the thread.
	 */
	@Override
	public void onDestroy() 
	{
		// The worker is removed only when no state was saved since the last resume and the
		// activity is not finishing.
		if( ! mOnSaveInstanceStateDone)
		{
			// getActivity() is read before super.onDestroy, while the fragment still has its host.
			if( ! getActivity().isFinishing())
			{
				destroyWorkerFragment();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Also callable by a subclass to end the background work early. Removing the worker makes its
	 * onDestroy quit the thread and drop pending UI messages.
	 */
	@Override
	public void destroyWorkerFragment()
	{
		if(mWorkerFragment != null)
		{
			// commit() throws IllegalStateException when called after the host has saved its
			// state.
			getFragmentManager().beginTransaction().remove(mWorkerFragment).commit();
			// Nulling makes repeated calls a no-op. Every send, has and remove method below
			// dereferences this field, so they only work between onAttach and this point.
			mWorkerFragment = null;
		}
	}
	
	/**
	 * True from onSaveInstanceState until the next onResume.
	 */
	protected boolean isSaveInstanceStateDone()
	{
		return mOnSaveInstanceStateDone;
	}
	
	/**
	 * Must stay the same across re-creation of this fragment, since onAttach finds the retained
	 * worker only by this value.
	 */
	@Override
	public abstract String getUniqueFragmentTag();

	/**
	 * Called on the worker thread for each message sent with a ...ToWorkerThread method. Those
	 * messages run one at a time in order, so a long call delays only the later worker messages.
	 */
	@Override
	public abstract Object handleMessageInBackground(int what, Message msg);

	/**
	 * Gets both the worker's non-null results, with the result in obj, and messages sent with a
	 * ...ToUiThread method, all with their original what. It is skipped while this fragment is not
	 * added.
	 */
	@Override
	public abstract void onPostHandleMessage(int what, Message msg);
	
	@Override
	public void sendEmptyMessageToWorkerThread(int what)
	{
		// Worker-side sends all go to getWorkerHandler().
		MessageUtils.sendEmptyMessage(mWorkerFragment.getWorkerHandler(), what);
	}

	@Override
	public void sendMessageToWorkerThread(int what, Bundle bundle)
	{
		MessageUtils.sendMessage(mWorkerFragment.getWorkerHandler(), what, bundle);
	}

	@Override
	public void sendMessageToWorkerThread(int what, Object obj)
	{
		MessageUtils.sendMessage(mWorkerFragment.getWorkerHandler(), what, obj);
	}

	@Override
	public void sendMessageToWorkerThread(int what, Bundle bundle, Object obj)
	{
		MessageUtils.sendMessage(mWorkerFragment.getWorkerHandler(), what, bundle, obj);
	}

	@Override
	public void sendMessageToWorkerThread(int what, int arg1, int arg2)
	{
		// The int-only overloads forward a null obj.
		sendMessageToWorkerThread(what, arg1, arg2, null);
	}

	@Override
	public void sendMessageToWorkerThread(int what, int arg1, int arg2, Object obj)
	{
		MessageUtils.sendMessage(mWorkerFragment.getWorkerHandler(), what, arg1, arg2, obj);
	}

	@Override
	public void sendMessageToWorkerThread(Message msg)
	{
		MessageUtils.sendMessage(mWorkerFragment.getWorkerHandler(), msg);
	}

	@Override
	public void sendEmptyMessageDelayedToWorkerThread(int what, long delayMillis)
	{
		// delayMillis is relative to now. For example, 500 means due 500 ms after this call.
		MessageUtils.sendEmptyMessageDelayed(mWorkerFragment.getWorkerHandler(), what, delayMillis);
	}

	@Override
	public void sendMessageDelayedToWorkerThread(int what, Bundle bundle, long delayMillis)
	{
		MessageUtils.sendMessageDelayed(mWorkerFragment.getWorkerHandler(), what, bundle, delayMillis);
	}

	@Override
	public void sendMessageDelayedToWorkerThread(int what, Object obj, long delayMillis)
	{
		MessageUtils.sendMessageDelayed(mWorkerFragment.getWorkerHandler(), what, obj, delayMillis);
	}

	@Override
	public void sendMessageDelayedToWorkerThread(int what, Bundle bundle, Object obj, long delayMillis)
	{
		MessageUtils.sendMessageDelayed(mWorkerFragment.getWorkerHandler(), what, bundle, obj, delayMillis);
	}

	/**
	 * Delayed form of the int overload, again forwarding a null obj.
	 */
	@Override
	public void sendMessageDelayedToWorkerThread(int what, int arg1, int arg2, long delayMillis)
	{
		sendMessageDelayedToWorkerThread(what, arg1, arg2, null, delayMillis);
	}

	@Override
	public void sendMessageDelayedToWorkerThread(int what, int arg1, int arg2, Object obj, long delayMillis)
	{
		MessageUtils.sendMessageDelayed(mWorkerFragment.getWorkerHandler(), what, arg1, arg2, obj, delayMillis);
	}

	@Override
	public void sendMessageDelayedToWorkerThread(Message msg, long delayMillis)
	{
		MessageUtils.sendMessageDelayed(mWorkerFragment.getWorkerHandler(), msg, delayMillis);
	}

	@Override
	public void sendEmptyMessageAtTimeToWorkerThread(int what, long uptimeMillis)
	{
		// uptimeMillis is an absolute time in the SystemClock.uptimeMillis() base, not a delay.
		MessageUtils.sendEmptyMessageAtTime(mWorkerFragment.getWorkerHandler(), what, uptimeMillis);
	}

	@Override
	public void sendMessageAtTimeToWorkerThread(int what, Bundle bundle, long uptimeMillis)
	{
		MessageUtils.sendMessageAtTime(mWorkerFragment.getWorkerHandler(), what, bundle, uptimeMillis);
	}

	@Override
	public void sendMessageAtTimeToWorkerThread(int what, Object obj, long uptimeMillis)
	{
		MessageUtils.sendMessageAtTime(mWorkerFragment.getWorkerHandler(), what, obj, uptimeMillis);
	}

	@Override
	public void sendMessageAtTimeToWorkerThread(int what, Bundle bundle, Object obj, long uptimeMillis)
	{
		MessageUtils.sendMessageAtTime(mWorkerFragment.getWorkerHandler(), what, bundle, obj, uptimeMillis);
	}

	@Override
	public void sendMessageAtTimeToWorkerThread(int what, int arg1, int arg2, long uptimeMillis)
	{
		sendMessageAtTimeToWorkerThread(what, arg1, arg2, null, uptimeMillis);
	}

	@Override
	public void sendMessageAtTimeToWorkerThread(int what, int arg1, int arg2, Object obj, long uptimeMillis)
	{
		MessageUtils.sendMessageAtTime(mWorkerFragment.getWorkerHandler(), what, arg1, arg2, obj, uptimeMillis);
	}

	@Override
	public void sendMessageAtTimeToWorkerThread(Message msg, long uptimeMillis)
	{
		MessageUtils.sendMessageAtTime(mWorkerFragment.getWorkerHandler(), msg, uptimeMillis);
	}

	@Override
	public void sendEmptyMessageToUiThread(int what)
	{
		// UI-side sends all go to getCallbackHandler() instead of the worker handler.
		MessageUtils.sendEmptyMessage(mWorkerFragment.getCallbackHandler(), what);
	}

	@Override
	public void sendMessageToUiThread(int what, Bundle bundle)
	{
		MessageUtils.sendMessage(mWorkerFragment.getCallbackHandler(), what, bundle);
	}

	@Override
	public void sendMessageToUiThread(int what, Object obj)
	{
		MessageUtils.sendMessage(mWorkerFragment.getCallbackHandler(), what, obj);
	}

	@Override
	public void sendMessageToUiThread(int what, Bundle bundle, Object obj)
	{
		MessageUtils.sendMessage(mWorkerFragment.getCallbackHandler(), what, bundle, obj);
	}

	@Override
	public void sendMessageToUiThread(int what, int arg1, int arg2)
	{
		sendMessageToUiThread(what, arg1, arg2, null);
	}

	@Override
	public void sendMessageToUiThread(int what, int arg1, int arg2, Object obj)
	{
		MessageUtils.sendMessage(mWorkerFragment.getCallbackHandler(), what, arg1, arg2, obj);
	}

	/**
	 * A message built by the caller reaches onPostHandleMessage without passing through the worker
	 * thread.
	 */
	@Override
	public void sendMessageToUiThread(Message msg)
	{
		MessageUtils.sendMessage(mWorkerFragment.getCallbackHandler(), msg);
	}

	/**
	 * Delayed UI messages are dropped if the worker is destroyed first, because
	 * WorkerFragment.onDestroy clears the callback handler.
	 */
	@Override
	public void sendEmptyMessageDelayedToUiThread(int what, long delayMillis)
	{
		MessageUtils.sendEmptyMessageDelayed(mWorkerFragment.getCallbackHandler(), what, delayMillis);
	}

	@Override
	public void sendMessageDelayedToUiThread(int what, Bundle bundle, long delayMillis)
	{
		MessageUtils.sendMessageDelayed(mWorkerFragment.getCallbackHandler(), what, bundle, delayMillis);
	}

	@Override
	public void sendMessageDelayedToUiThread(int what, Object obj, long delayMillis)
	{
		MessageUtils.sendMessageDelayed(mWorkerFragment.getCallbackHandler(), what, obj, delayMillis);
	}

	@Override
	public void sendMessageDelayedToUiThread(int what, Bundle bundle, Object obj, long delayMillis)
	{
		MessageUtils.sendMessageDelayed(mWorkerFragment.getCallbackHandler(), what, bundle, obj, delayMillis);
	}

	@Override
	public void sendMessageDelayedToUiThread(int what, int arg1, int arg2, long delayMillis)
	{
		sendMessageDelayedToUiThread(what, arg1, arg2, null, delayMillis);
	}

	@Override
	public void sendMessageDelayedToUiThread(int what, int arg1, int arg2, Object obj, long delayMillis)
	{
		MessageUtils.sendMessageDelayed(mWorkerFragment.getCallbackHandler(), what, arg1, arg2, obj, delayMillis);
	}

	@Override
	public void sendMessageDelayedToUiThread(Message msg, long delayMillis)
	{
		MessageUtils.sendMessageDelayed(mWorkerFragment.getCallbackHandler(), msg, delayMillis);
	}

	/**
	 * Same time base as sendEmptyMessageAtTimeToWorkerThread, an absolute
	 * SystemClock.uptimeMillis() value, but on the callback handler.
	 */
	@Override
	public void sendEmptyMessageAtTimeToUiThread(int what, long uptimeMillis)
	{
		MessageUtils.sendEmptyMessageAtTime(mWorkerFragment.getCallbackHandler(), what, uptimeMillis);
	}

	@Override
	public void sendMessageAtTimeToUiThread(int what, Bundle bundle, long uptimeMillis)
	{
		MessageUtils.sendMessageAtTime(mWorkerFragment.getCallbackHandler(), what, bundle, uptimeMillis);
	}

	@Override
	public void sendMessageAtTimeToUiThread(int what, Object obj, long uptimeMillis)
	{
		MessageUtils.sendMessageAtTime(mWorkerFragment.getCallbackHandler(), what, obj, uptimeMillis);
	}

	@Override
	public void sendMessageAtTimeToUiThread(int what, Bundle bundle, Object obj, long uptimeMillis)
	{
		MessageUtils.sendMessageAtTime(mWorkerFragment.getCallbackHandler(), what, bundle, obj, uptimeMillis);
	}

	@Override
	public void sendMessageAtTimeToUiThread(int what, int arg1, int arg2, long uptimeMillis)
	{
		sendMessageAtTimeToUiThread(what, arg1, arg2, null, uptimeMillis);
	}

	@Override
	public void sendMessageAtTimeToUiThread(int what, int arg1, int arg2, Object obj, long uptimeMillis)
	{
		MessageUtils.sendMessageAtTime(mWorkerFragment.getCallbackHandler(), what, arg1, arg2, obj, uptimeMillis);
	}

	@Override
	public void sendMessageAtTimeToUiThread(Message msg, long uptimeMillis)
	{
		MessageUtils.sendMessageAtTime(mWorkerFragment.getCallbackHandler(), msg, uptimeMillis);
	}
	
	@Override
	public boolean hasMessages(int what)
	{
		// Queries only the worker handler. Messages queued for the UI side are never seen here.
		return MessageUtils.hasMessages(mWorkerFragment.getWorkerHandler(), what);
	}

	@Override
	public boolean hasMessages(int what, Object object)
	{
		// The object is matched by identity, and a null object matches any message with this what.
		return MessageUtils.hasMessages(mWorkerFragment.getWorkerHandler(), what, object);
	}

	@Override
	public void removeMessages(int what)
	{
		// Removes only pending messages on the worker handler. Messages on the callback handler
		// stay queued.
		MessageUtils.removeMessages(mWorkerFragment.getWorkerHandler(), what);
	}

	/**
	 * Same matching as hasMessages(int, Object), and like it limited to the worker handler.
	 */
	@Override
	public void removeMessages(int what, Object object)
	{
		MessageUtils.removeMessages(mWorkerFragment.getWorkerHandler(), what, object);
	}

}
