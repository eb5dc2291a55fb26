package com.obtenor.selene.ui.library;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** ViewPager that never intercepts touch events, so the user cannot swipe between pages. */
public class NonSwipeViewPager extends ViewPager {
	
	public NonSwipeViewPager(Context context) {
        super(context);
    }
	
    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Returning false keeps gestures with the child views so no drag turns pages; setCurrentItem
     * still switches them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }
}
