/*
 * A HandlerThread named NAME, created at background thread priority to host a Looper.
 */
package com.cyrinia.asynctaskfragment;

import android.os.HandlerThread;
import android.os.Process;

class WorkerHandlerThread extends HandlerThread
{
	private static final String NAME = "WorkerHandlerThread";

	public WorkerHandlerThread()
	{
		super(NAME, Process.THREAD_PRIORITY_BACKGROUND);
	}
}
