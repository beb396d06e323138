/*
 * Feeds every touch that reaches the RecyclerView to a GestureDetector and lets the list and its
 * children handle the same events. For each gesture the detector finds the child under the touch
 * point and reports it with its adapter position. Touches on empty space report nothing.
 */
package rabbitfoot.duplicateimagefinder.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps, double taps and long presses on a RecyclerView's children into ItemListener calls;
 * the touch itself is never consumed.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemListener listener) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // onSingleTapUp also fires on the first tap of a double tap, so a double tap reports a
            // click before the double click.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
                // The true returned here has no effect on the list, because onInterceptTouchEvent
                // ignores the detector's result.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) listener.onItemDoubleClick(child, recyclerView.getChildAdapterPosition(child));
                return true;
            }

            // Fires once the detector's long-press timeout passes with the finger still down.
            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return false;
    }

    /**
     * Never called, because onInterceptTouchEvent never claims a gesture.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
