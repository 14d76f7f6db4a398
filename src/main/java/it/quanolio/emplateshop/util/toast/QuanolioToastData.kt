/*
 * Holds the settings for one toast: the message, icon and tint, display time, background colour,
 * cancelability and buttons, each starting from a default. Callers chain setters on
 * ToastDataBuilder, then build() copies only the values that were set onto a fresh
 * QuanolioToastData, so any option left unset keeps its default. The properties have private
 * setters, so only code inside this class can change them.
 */
package it.quanolio.emplateshop.util.toast

import android.content.Context
import android.text.SpannableString
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import it.quanolio.emplateshop.R

class QuanolioToastData {

    @DrawableRes
    internal var drawableRes: Int = 0
        private set

    internal var message: SpannableString = SpannableString.valueOf("")
        private set

    /**
     * Measured in milliseconds, which matches the 1000 ms minimum that setDisplayTime enforces.
     */
    internal var displayTime = 2000
        private set

    @ColorRes
    internal var iconTintColorRes = R.color.white
        private set

    @ColorRes
    internal var backgroundColorRes = R.color.colorPrimary
        private set

    internal var cancelable = true
        private set

    /**
     * build() stores the list the builder received, not a copy, so later changes to that list also
     * show up here.
     */
    internal var toastButtonData = mutableListOf<QuanolioToastButtonData>()
        private set


    class ToastDataBuilder {

        private var mText: SpannableString? = null
        @DrawableRes
        private var mDrawable: Int? = null
        @ColorRes
        private var mIconTint: Int? = null
        private var mDisplayTime: Int? = null
        @ColorRes
        private var mBackgroundColor: Int? = null
        /**
         * Only makeInfinite sets this, and nothing clears it, so after that call every
         * setDisplayTime call throws.
         */
        private var mInfiniteToast: Boolean = false
        private var mCancelable: Boolean? = null
        private var mToastButtonData: MutableList<QuanolioToastButtonData>? = null

        fun build(): QuanolioToastData {
            val data = QuanolioToastData()

            mText?.let          { data.message              = it }
            mDrawable?.let      { data.drawableRes          = it }
            mIconTint?.let      { data.iconTintColorRes     = it }
            mDisplayTime?.let   { data.displayTime          = it }
            mBackgroundColor?.let { data.backgroundColorRes = it }
            mCancelable?.let    { data.cancelable           = it }
            mToastButtonData?.let {data.toastButtonData     = it }

            return data
        }

        fun setMessage(toastText: String?): ToastDataBuilder {
            if (toastText != null)
                mText = SpannableString.valueOf(toastText)

            return this
        }

        /**
         * The resource is resolved only when a context is given, and a null context or an empty
         * string leaves any earlier message in place.
         */
        fun setMessage(context: Context?, @StringRes toastTextRes: Int): ToastDataBuilder {
            val text = context?.getString(toastTextRes)

            if (!text.isNullOrEmpty()) {
                mText = SpannableString.valueOf(text)
            }

            return this
        }

        fun setMessage(toastText: SpannableString?) : ToastDataBuilder {
            if (toastText != null) {
                mText = toastText
            }

            return this
        }

        /**
         * Omitting the tint stores null, which discards a tint from an earlier call, so build()
         * keeps the default iconTintColorRes.
         */
        fun setIcon(@DrawableRes toastDrawableRes: Int, @ColorRes tintColorRes: Int? = null): ToastDataBuilder {
            mDrawable = toastDrawableRes
            mIconTint = tintColorRes
            return this
        }

        fun setDisplayTime(displayTime: Int): ToastDataBuilder {
            // The infinite check runs first, so after makeInfinite even a valid time such as 1500
            // is rejected; otherwise 999 throws and 1000 is accepted.
            if (mInfiniteToast) {
                throw IllegalArgumentException("Cant set displayTime, when toast is Infinite")
            } else if (displayTime < 1000) {
                throw IllegalArgumentException("Duration time must be set to at least 1000ms")
            }
            mDisplayTime = displayTime
            return this
        }

        fun setLeftBackgroundColor(@ColorRes backgroundColor: Int): ToastDataBuilder {
            mBackgroundColor = backgroundColor
            return this
        }

        /**
         * Sets Int.MAX_VALUE as the display time, and a later setDisplayTime call throws instead
         * of replacing it.
         */
        fun makeInfinite(): ToastDataBuilder {
            mInfiniteToast = true
            mDisplayTime = Int.MAX_VALUE
            return this
        }

        fun setCancelable(cancelable: Boolean): ToastDataBuilder {
            mCancelable = cancelable
            return this
        }

        /**
         * Replaces any buttons added earlier, and later addToastButton calls append to this same
         * caller-owned list.
         */
        fun setToastButtons(toastButtonData: MutableList<QuanolioToastButtonData>): ToastDataBuilder {
            mToastButtonData = toastButtonData
            return this
        }

        fun addToastButton(@StringRes message: Int, onClickListener: View.OnClickListener): ToastDataBuilder {
            val data = QuanolioToastButtonData(message, onClickListener)

            // Appends to the existing list, including one passed to setToastButtons, or creates a
            // new list on the first call.
            mToastButtonData?.add(data)
                ?: run { mToastButtonData = mutableListOf(data) }

            return this
        }

    }


}
