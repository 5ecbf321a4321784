/*
 * Static helpers build a Message from Message.obtain(handler), which binds it to the given
 * handler. They fill in what, and optionally arg1/arg2, obj or a data Bundle. They then post it
 * immediately, after a relative delay, or at an absolute uptime. Overloads that take a ready
 * Message skip the building step and only post it. The query and removal helpers pass straight to
 * the Handler. The class is package-private, and every helper trusts that the handler it receives
 * is non-null.
 */
package com.cyrinia.asynctaskfragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * The wrapper for send messages to worker handler and callback handler conveniently.
 */
class MessageUtils
{
	static void sendEmptyMessage(Handler handler, int what)
	{
		// obtain(handler) takes a pooled Message and sets its target, which lets sendToTarget()
		// enqueue it on that handler.
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.sendToTarget();
	}

	static void sendMessage(Handler handler, int what, Object obj)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.obj = obj;
		msg.sendToTarget();
	}

	static void sendMessage(Handler handler, int what, Bundle bundle)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		// The bundle becomes the Message's data, which the receiver reads with getData().
		msg.setData(bundle);
		msg.sendToTarget();
	}

	static void sendMessage(Handler handler, int what, Bundle bundle, Object obj)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.setData(bundle);
		msg.obj = obj;
		msg.sendToTarget();
	}

	static void sendMessage(Handler handler, int what, int arg1, int arg2, Object obj)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		msg.sendToTarget();
	}

	static void sendMessage(Handler handler, Message msg)
	{
		// handler.sendMessage sets msg's target to this handler before enqueueing, so any earlier
		// target is overridden.
		handler.sendMessage(msg);
	}

	static void sendEmptyMessageDelayed(Handler handler, int what, long delayMillis)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		// Handler clamps a negative delay to zero. The due time is the current uptime plus
		// delayMillis.
		handler.sendMessageDelayed(msg, delayMillis);
	}

	static void sendMessageDelayed(Handler handler, int what, Object obj, long delayMillis)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.obj = obj;
		handler.sendMessageDelayed(msg, delayMillis);
	}

	static void sendMessageDelayed(Handler handler, int what, Bundle bundle, long delayMillis)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.setData(bundle);
		handler.sendMessageDelayed(msg, delayMillis);
	}

	static void sendMessageDelayed(Handler handler, int what, Bundle bundle, Object obj, long delayMillis)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.setData(bundle);
		msg.obj = obj;
		handler.sendMessageDelayed(msg, delayMillis);
	}

	static void sendMessageDelayed(Handler handler, int what, int arg1, int arg2, Object obj, long delayMillis)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		handler.sendMessageDelayed(msg, delayMillis);
	}

	static void sendMessageDelayed(Handler handler, Message msg, long delayMillis)
	{
		handler.sendMessageDelayed(msg, delayMillis);
	}

	static void sendEmptyMessageAtTime(Handler handler, int what, long uptimeMillis)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		// uptimeMillis is absolute. A time already in the past is delivered as soon as the queue
		// reaches it.
		handler.sendMessageAtTime(msg, uptimeMillis);
	}

	static void sendMessageAtTime(Handler handler, int what, Object obj, long uptimeMillis)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.obj = obj;
		handler.sendMessageAtTime(msg, uptimeMillis);
	}

	static void sendMessageAtTime(Handler handler, int what, Bundle bundle, long uptimeMillis)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.setData(bundle);
		handler.sendMessageAtTime(msg, uptimeMillis);
	}

	static void sendMessageAtTime(Handler handler, int what, Bundle bundle, Object obj, long uptimeMillis)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.setData(bundle);
		msg.obj = obj;
		handler.sendMessageAtTime(msg, uptimeMillis);
	}

	static void sendMessageAtTime(Handler handler, int what, int arg1, int arg2, Object obj, long uptimeMillis)
	{
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		handler.sendMessageAtTime(msg, uptimeMillis);
	}

	static void sendMessageAtTime(Handler handler, Message msg, long uptimeMillis)
	{
		handler.sendMessageAtTime(msg, uptimeMillis);
	}
	
	static boolean hasMessages(Handler handler, int what)
	{
		return handler.hasMessages(what);
	}

	static boolean hasMessages(Handler handler, int what, Object object)
	{
		// The object is matched by reference, and passing null matches messages with any obj.
		return handler.hasMessages(what, object);
	}

	static void removeMessages(Handler handler, int what)
	{
		// Removes every pending message whose `what` matches, including messages posted with a
		// delay or a time.
		handler.removeMessages(what);
	}

	static void removeMessages(Handler handler, int what, Object object)
	{
		handler.removeMessages(what, object);
	}
}
