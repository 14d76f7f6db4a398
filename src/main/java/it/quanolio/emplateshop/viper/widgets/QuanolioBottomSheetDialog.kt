/*
 * Builds a bottom sheet with a title, a message, a cancel label and a right button from the
 * persistent_bottomsheet layout. The constructor fills the views at once. Button taps and
 * dismissal are forwarded to an optional listener, which can be set after construction.
 */
package it.quanolio.emplateshop.viper.widgets

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import it.quanolio.emplateshop.R

class QuanolioBottomSheetDialog constructor(
    activity: Activity,
    dialogTitle: String,
    dialogMsg: String,
    cancelButtonLabel: String,
    rightButtonLabel: String
) : BottomSheetDialog(activity) {

    /**
     * Read each time an event fires, so it can be assigned after construction. While it is null,
     * taps and dismissal reach no one. Taps do not close the dialog by themselves.
     */
    var onQuanolioDialogListener: OnQuanolioDialogListener? = null

    /**
     * These values are read only once, in initDialog. Changing them later does not update the
     * views.
     */
    internal var activity : Activity = activity
    internal var dialogTitle : String = dialogTitle
    internal var dialogMsg : String = dialogMsg
    internal var cancelButtonLabel : String = cancelButtonLabel
    internal var rightButtonLabel : String = rightButtonLabel

    /**
     * Kotlin runs property initializers and init blocks in declaration order. This block must stay
     * below the fields, or initDialog would read them before they are assigned.
     */
    init {
        this.initDialog()
    }


    private fun initDialog() {
        // Inflated with no parent, so the root's layout params are dropped. setContentView then
        // places the view in the dialog's own container.
        val view: View = activity.layoutInflater.inflate(R.layout.persistent_bottomsheet, null)
        view.findViewById<TextView>(R.id.tv_bottomsheet_title).text = dialogTitle
        view.findViewById<TextView>(R.id.tv_bottomsheet_subtitle).text = dialogMsg
        setContentView(view)

        val rightButton = view.findViewById<QuanolioButton>(R.id.btn_bottomsheet_give_permision)
        rightButton.setIconResource(R.drawable.arrow_right_icon_opacity_30)
        rightButton.setText(rightButtonLabel)
        val skipButton = view.findViewById<TextView>(R.id.tv_bottomsheet_skip)
        skipButton.setText(cancelButtonLabel)
        // This finds the same skip view as skipButton.
        view
            .findViewById<TextView>(R.id.tv_bottomsheet_skip)
            .setOnClickListener{ v: View ->
                onQuanolioDialogListener?.onCancelButtonClickListener(v)
            }
        rightButton
            .setOnClickListener{ v: View ->
                onQuanolioDialogListener?.onRightButtonClickListener(v)
            }
        // Fires on every dismissal of the dialog, not only after a button tap.
        setOnDismissListener { dialog: DialogInterface ->
            onQuanolioDialogListener?.onDialogDismissListener(dialog)
        }
    }

    /**
     * Implementers receive the tapped view for the two buttons, and the dialog itself when it is
     * dismissed.
     */
    interface OnQuanolioDialogListener {
        fun onCancelButtonClickListener(v: View)
        fun onRightButtonClickListener(v: View)
        fun onDialogDismissListener(dialog: DialogInterface)
    }

}
