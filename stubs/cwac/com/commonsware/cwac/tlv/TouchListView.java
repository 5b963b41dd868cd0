/*
 * Stand-in for CWAC TouchListView, which no package registry serves. Own code, written from what
 * PageOrderListView calls: a ListView whose rows can be dragged onto another row (DropListener
 * gets drop(from, to)) or swiped right over half the list's width to be removed (RemoveListener
 * gets remove(which)). Taps still reach the rows and their views.
 */
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private int dragFrom = INVALID_POSITION;
    private float downX;

    public TouchListView(Context context) {
        super(context);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && dragFrom != INVALID_POSITION) {
            // A moving finger is a drag: the list takes the gesture from the row.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && dragFrom != INVALID_POSITION) {
            int from = dragFrom;
            dragFrom = INVALID_POSITION;
            if (removeListener != null && ev.getX() - downX > getWidth() / 2f) {
                removeListener.remove(from);
                return true;
            }
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (dropListener != null && to != INVALID_POSITION && to != from) {
                dropListener.drop(from, to);
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
