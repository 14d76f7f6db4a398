/*
 * setCustomTag must come before addTagToView, which otherwise adds nothing, since tags are built
 * by reflection from that class; a tag's option click reports the tag's value to the click
 * listener. onMeasure and onLayout walk the children with the same wrap rule, skipping GONE ones.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.interfaces.ITag
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.interfaces.OnTagItemClickListener
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.interfaces.SelectedOptionsListener

/**
 * Lays its tags out in rows, wrapping to a new row when a tag does not fit. Each tag is a view of
 * the class given to setCustomTag, built through its (Context) constructor.
 */
class TagLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private var tagClass: Class<out ITag<String>>? = null
    private var onTagItemClickListener: OnTagItemClickListener<String>? = null

    fun setCustomTag(tagClass: Class<out ITag<String>>) {
        this.tagClass = tagClass
    }

    fun setOnTagItemClickListener(listener: OnTagItemClickListener<String>) {
        onTagItemClickListener = listener
    }

    fun addTagToView(value: String) {
        // The class needs a public constructor taking only a Context; getConstructor throws if it
        // has none.
        val tag = tagClass?.getConstructor(Context::class.java)?.newInstance(context) ?: return
        tag.setValue(value)
        tag.setSelectedParameterOptionsListener(object : SelectedOptionsListener {
            override fun onOptionClicked(view: View, option: String) {
                // Sends the tag's own value, not the clicked option.
                onTagItemClickListener?.onItemClick(tag.getValue())
            }
        })
        // The tag class must also be a View; the cast throws otherwise.
        addView(tag as View)
    }

    fun addAllTags(values: List<String>) {
        values.forEach { addTagToView(it) }
    }

    fun removeTag(value: String) {
        // Only the first child with a matching value goes, so a value added twice needs two calls.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is ITag<*> && child.value == value) {
                removeViewAt(i)
                return
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // Under UNSPECIFIED the spec size is no limit, so all tags share one row.
        val unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        var lineWidth = 0
        var lineHeight = 0
        var height = 0
        var width = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // lineWidth > 0 keeps an empty row from wrapping, so a tag wider than maxWidth still
            // gets a row of its own. With maxWidth 200 and tags 120, 90 and 250 the rows are
            // [120], [90], [250].
            if (!unbounded && lineWidth > 0 && lineWidth + child.measuredWidth > maxWidth) {
                height += lineHeight
                lineWidth = 0
                lineHeight = 0
            }
            lineWidth += child.measuredWidth
            lineHeight = maxOf(lineHeight, child.measuredHeight)
            width = maxOf(width, lineWidth)
        }
        // The loop adds a row's height only when wrapping, so the last row is added here.
        height += lineHeight
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // x > paddingLeft plays the role of lineWidth > 0 in onMeasure: the row already holds
            // a tag.
            if (x > paddingLeft && x + child.measuredWidth > maxRight) {
                x = paddingLeft
                y += lineHeight
                lineHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
    }
}
