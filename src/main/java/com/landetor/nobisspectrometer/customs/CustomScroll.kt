/*
 * A ScrollView whose scrolling can be switched off.
 */
package com.landetor.nobisspectrometer.customs

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class CustomScroll(context: Context, attributeSet: AttributeSet) :
    ScrollView(context, attributeSet) {

    /**
     * Starts false, so scrolling is off until enabled.
     */
    private var _isEnableScrolling = false

    var isEnableScrolling: Boolean
        get() {
            return _isEnableScrolling
        }
        set(value) {
            _isEnableScrolling = value
        }

    /**
     * Returning false when disabled neither intercepts nor consumes touches, leaving them to child
     * or parent views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (_isEnableScrolling) super.onInterceptTouchEvent(ev)
        else false
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (_isEnableScrolling) super.onTouchEvent(ev)
        else false
    }
}
