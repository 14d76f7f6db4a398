package it.quanolio.emplateshop.viper.widgets

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.button.MaterialButton

import it.quanolio.emplateshop.R

/**
 * The app's button: a MaterialButton, usable from code and as an XML tag.
 */
class QuanolioButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.materialButtonStyle
) : MaterialButton(context, attrs, defStyleAttr)
