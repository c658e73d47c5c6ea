/*
 * A FrameLayout that, while locked, asks every ancestor to stop intercepting touches for the
 * length of a gesture. Its children then keep drags that an enclosing scroll container would
 * otherwise take. It never handles touches itself, because both of its touch callbacks return
 * false. The lock is switched from outside through setLockParentScroll.
 */
package com.example.denteeth2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class MapTouchFrameLayout extends FrameLayout {
    /**
     * Off by default, so the layout behaves like a plain FrameLayout until it is locked.
     */
    private boolean lockParentScroll = false;

    public MapTouchFrameLayout(Context context) {
        super(context);
    }

    public MapTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapTouchFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLockParentScroll(boolean lock) {
        lockParentScroll = lock;
        // Unlocking also releases the ancestors at once, which matters if a gesture is in
        // progress.
        if (!lock) {
            requestParentsDoNotIntercept(false);
        }
    }

    private void requestParentsDoNotIntercept(boolean disallow) {
        ViewParent parent = getParent();
        // Walks up the whole parent chain and sends the same request to each ancestor.
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
            parent = parent.getParent();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While unlocked, ancestors keep their normal interception.
        if (!lockParentScroll) {
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_MOVE:
                requestParentsDoNotIntercept(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The gesture has ended, so the ancestors may intercept again for the next one.
                requestParentsDoNotIntercept(false);
                break;
        }

        // Always false, so events pass through to the children whether or not the lock is on.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that no child consumes go back up to the parent rather than stopping here.
        return false;
    }
}
