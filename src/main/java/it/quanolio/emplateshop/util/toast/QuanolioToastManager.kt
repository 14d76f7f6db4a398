/*
 * show queues a toast and displays it at once only if none is on screen; hideToast removes the
 * current view and calls showNext, so every hide, by timer, tap or clear, pulls the next queued
 * toast. One hideRunnable on the main looper serves every toast and is removed on each hide, so a
 * pending timer cannot cut a later toast short.
 */
package it.quanolio.emplateshop.util.toast

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton

import it.quanolio.emplateshop.R

import java.util.LinkedList

/**
 * Shows QuanolioToastData one at a time at the bottom of the given container; the rest wait in a
 * queue. A toast hides after its display time, unless it is infinite (Int.MAX_VALUE).
 */
class QuanolioToastManager(private val activity: Activity, private val container: RelativeLayout) {

    private val queue = LinkedList<QuanolioToastData>()
    private var currentToast: View? = null
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hideToast() }

    fun show(toastData: QuanolioToastData) {
        queue.add(toastData)
        if (currentToast == null) showNext()
    }

    fun hideToastAndClearQueue() {
        // The queue must be emptied first, because hideToast goes on to showNext.
        queue.clear()
        hideToast()
    }

    private fun showNext() {
        // With an empty queue nothing is shown and currentToast stays null, so the next show
        // displays at once.
        val data = queue.poll() ?: return
        val toast = activity.layoutInflater.inflate(R.layout.quanolio_toast, container, false)

        toast.findViewById<View>(R.id.quanolio_toast_strip)
            .setBackgroundColor(ContextCompat.getColor(activity, data.backgroundColorRes))

        val icon = toast.findViewById<ImageView>(R.id.quanolio_toast_icon)
        // A drawableRes of 0 means no icon; the view is set GONE so it takes no space.
        if (data.drawableRes != 0) {
            icon.setImageResource(data.drawableRes)
            icon.setColorFilter(ContextCompat.getColor(activity, data.iconTintColorRes))
        } else {
            icon.visibility = View.GONE
        }

        toast.findViewById<TextView>(R.id.quanolio_toast_message).text = data.message

        val buttons = toast.findViewById<LinearLayout>(R.id.quanolio_toast_buttons)
        data.toastButtonData.forEach { buttonData ->
            val button = MaterialButton(activity, null, R.attr.borderlessButtonStyle)
            button.setText(buttonData.messageRes)
            button.setOnClickListener(buttonData.onClickListener)
            buttons.addView(button)
        }

        if (data.cancelable) {
            toast.setOnClickListener { hideToast() }
        }

        container.addView(toast)
        currentToast = toast

        // Int.MAX_VALUE posts no timer: the toast stays until tapped, if cancelable, or cleared.
        if (data.displayTime != Int.MAX_VALUE) {
            handler.postDelayed(hideRunnable, data.displayTime.toLong())
        }
    }

    private fun hideToast() {
        handler.removeCallbacks(hideRunnable)
        currentToast?.let { container.removeView(it) }
        currentToast = null
        showNext()
    }
}
