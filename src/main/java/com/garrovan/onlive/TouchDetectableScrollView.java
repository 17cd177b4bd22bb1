package com.garrovan.onlive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * A NestedScrollView that tells its listener when the bottom of its content comes into view, and
 * otherwise which way it scrolled.
 */
public class TouchDetectableScrollView extends NestedScrollView {

    private OnMyScrollChangeListener myScrollChangeListener;

    public TouchDetectableScrollView(Context context) {
        super(context);
    }

    public TouchDetectableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyScrollChangeListener(OnMyScrollChangeListener listener) {
        myScrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (myScrollChangeListener == null) return;
        View content = getChildAt(getChildCount() - 1);
        // The bottom is reached when the content's bottom edge is no lower than this view's.
        if (content != null && content.getBottom() - (getHeight() + t) <= 0) {
            myScrollChangeListener.onBottomReached();
        } else if (t > oldt) {
            myScrollChangeListener.onScrollDown();
        } else if (t < oldt) {
            myScrollChangeListener.onScrollUp();
        }
    }

    public interface OnMyScrollChangeListener {
        void onBottomReached();
        void onScrollDown();
        void onScrollUp();
    }
}
