/*
 * Extends the sliding-up panel so that, while collapsed, a finger landing above the drag view is
 * not taken by the panel and can reach the views beneath. setDragView records the view used for
 * that test, and a static helper turns an int back into a PanelState.
 */
package com.zalnelia.views.suggestions;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class SlidingPanel extends SlidingUpPanelLayout
{
	/**
	 * Local copy of the drag view for dispatchTouchEvent's bounds check; it must be set through
	 * setDragView before any touch arrives.
	 */
	private View dragView;

	public SlidingPanel(Context context)
	{
		super(context);
	}

	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SlidingPanel(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		Rect bounds = new Rect();
		dragView.getGlobalVisibleRect(bounds);

		// Raw Y is in screen coordinates, matching the global rect. For example, with the drag
		// view top at 1500 px, a collapsed panel and a touch down at 900 px, the panel returns
		// false and ignores the gesture.
		if (getPanelState() == PanelState.COLLAPSED
				&& ev.getAction() == MotionEvent.ACTION_DOWN
				&& bounds.top > ev.getRawY())
		{
			return false;
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void setDragView(View dragView)
	{
		super.setDragView(dragView);
		this.dragView = dragView;
	}

	/**
	 * Reverses ordinal(): 0 up to values().length - 1 gives that constant, and any other value,
	 * such as -1, gives HIDDEN.
	 */
	public static PanelState getPanelState(int state)
	{
        for (PanelState panelState : PanelState.values())
        {
            if (panelState.ordinal() == state)
            {
                return panelState;
            }
        }
        return PanelState.HIDDEN;
    }
}
