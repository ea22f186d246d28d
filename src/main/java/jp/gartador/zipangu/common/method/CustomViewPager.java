/*
 * ViewPager whose swiping is switched by the public isEnable flag. While the flag is false, every
 * touch is refused; while it is true, the pager also stops its ancestors from intercepting
 * touches. The one-argument constructor leaves isEnable at its default of false.
 */
package jp.gartador.zipangu.common.method;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    public boolean isEnable;
    public CustomViewPager(Context context) {
        super(context);
    }
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        isEnable = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(!isEnable) return false;
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        if(!isEnable) return false;
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(event);
    }
}
