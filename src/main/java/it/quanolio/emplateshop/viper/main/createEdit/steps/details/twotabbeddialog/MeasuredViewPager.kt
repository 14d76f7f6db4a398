/*
 * measureCurrentView records the page to size by and forces a new layout; onMeasure measures that
 * page with free height and pins the pager's height to it, or keeps the parent's spec when no page
 * is set. While swipe is off both touch hooks return false, so drags are neither intercepted nor
 * handled.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager as tall as its current page, whose swiping can be turned off.
 */
class MeasuredViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var currentView: View? = null
    private var swipeEnabled = true

    fun measureCurrentView(view: View?) {
        currentView = view
        requestLayout()
    }

    fun setEnableSwipe(enabled: Boolean) {
        swipeEnabled = enabled
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        currentView?.let {
            // A page measuring 340 px high gives an EXACTLY 340 spec, whatever the parent allowed.
            it.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            heightSpec = MeasureSpec.makeMeasureSpec(it.measuredHeight, MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean = swipeEnabled && super.onTouchEvent(ev)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = swipeEnabled && super.onInterceptTouchEvent(ev)
}
