/*
 * A NestedScrollView whose scrolling can be switched off through scrollable. When it is false, the
 * view never intercepts touches from its children and rejects any touch that starts on itself.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.core.widget.NestedScrollView

class LockableNestedScrollView(context: Context, attrs: AttributeSet?) :
    NestedScrollView(context, attrs) {
    var scrollable: Boolean = true

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return scrollable && super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Only ACTION_DOWN is gated, so a gesture already accepted while scrollable runs to its
        // end.
        return if (ev?.action != MotionEvent.ACTION_DOWN) {
            super.onTouchEvent(ev)
        } else scrollable && super.onTouchEvent(ev)
    }
}
