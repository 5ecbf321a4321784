/*
 * Shows turtle mode by swapping the view's background between an inactive and an active drawable,
 * starting with the inactive one.
 */
package com.cyrinia.rtac.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.cyrinia.rtac.R;

public class TurtleView extends View {

    private boolean mTurtleModeEnabled = false;

    public TurtleView(Context context) {
        this(context, null);
    }

    public TurtleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TurtleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.ic_bottom_turtle);
    }

    public void setTurtleModeEnabled(final boolean turtleModeEnabled) {
        // The background is reset only when the state changes, so repeated calls with the same
        // value do nothing.
        if (turtleModeEnabled != mTurtleModeEnabled) {
            if (turtleModeEnabled) {
                setBackgroundResource(R.drawable.ic_bottom_turtle_active);
            } else {
                setBackgroundResource(R.drawable.ic_bottom_turtle);
            }
            mTurtleModeEnabled = turtleModeEnabled;
        }
    }

    public boolean isTurtleModeEnable() {
        return mTurtleModeEnabled;
    }
}
