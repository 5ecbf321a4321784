/*
 * Shows one message at a time and hides it DURATION milliseconds later with a posted runnable.
 * mHideAt records the due time, so onResume can also hide an expired message.
 */
package com.cyrinia.crouton;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The strip a Crouton is shown on. It stays hidden until a crouton is shown.
 */
public class CroutonView extends TextView
{
	private static final long DURATION = 3000;

	private long mHideAt;

	private final Runnable mHide = new Runnable()
	{
		@Override
		public void run()
		{
			cleanUp();
		}
	};

	public CroutonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setVisibility(GONE);
	}

	void show(CharSequence text, int style)
	{
		// A new message cancels the old hide, so the timer restarts: shown at 0 and again at 2000
		// ms, it hides at 5000 ms.
		removeCallbacks(mHide);
		setTextAppearance(getContext(), R.style.crouton);
		setBackgroundColor(getResources().getColor(style));
		setText(text);
		setVisibility(VISIBLE);
		mHideAt = SystemClock.uptimeMillis() + DURATION;
		postDelayed(mHide, DURATION);
	}

	/**
	 * Hides a crouton whose time ran out while the screen was paused.
	 */
	public void onResume()
	{
		if (getVisibility() == VISIBLE && SystemClock.uptimeMillis() >= mHideAt)
		{
			cleanUp();
		}
	}

	/**
	 * Hides the crouton at once and drops the pending hide.
	 */
	public void cleanUp()
	{
		removeCallbacks(mHide);
		setVisibility(GONE);
	}
}
