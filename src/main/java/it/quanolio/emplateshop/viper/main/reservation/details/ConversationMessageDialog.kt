/*
 * Builds a bottom-anchored message dialog for a reservation action, optionally prefilled from a
 * string resource and titled with the guest's first name. The constructor inflates the layout,
 * wires a text watcher and both buttons, and creates the AlertDialog, so showDialog can be called
 * right after construction. Button taps are forwarded to clickDialogButtonListener, which the
 * caller has to assign before the user taps. The caller reads the typed text through getMsg and
 * closes the dialog with dismissDialog.
 */
package it.quanolio.emplateshop.viper.main.reservation.details

import android.annotation.SuppressLint
import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputLayout

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.viper.main.reservation.list.MessageAction

class ConversationMessageDialog(private val activity: Activity, private val action: MessageAction, private val guestFirstName: String) {

    private var alertDialog: AlertDialog? = null
    lateinit var messageInput: EditText
    /**
     * Must be non-null before either button is tapped, because the click handlers dereference it
     * with !!.
     */
    var clickDialogButtonListener: OnClickDialogButtonListener? = null
    private var msg = ""

    init {
        init()
    }

    private fun init() {
        val builder = AlertDialog.Builder(activity, R.style.Msg_Theme_Dialog)
        @SuppressLint("InflateParams") val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_write_message, null)
        builder.setView(dialogView)
        messageInput = dialogView.findViewById(R.id.input_des_write_msg_dialog)
        // Prefill, title and field hiding apply only when the action carries a messageAction;
        // otherwise the layout's defaults stay.
        if (action.messageAction != null) {
            if (action.content != null) {
                // content is a string resource id, resolved here; an empty result leaves the input
                // blank.
                msg = action.content?.let { activity.getString(it) }.toString()
                if (msg.isNotEmpty())
                    messageInput.setText(msg)
            }
            dialogView.findViewById<TextView>(R.id.title_write_msg_dialog).text = activity.getString(action.dialogTitle, guestFirstName)
            if (action == MessageAction.PICKED_UP)
                dialogView.findViewById<TextInputLayout>(R.id.text_input_reserve_post_layout).visibility = View.GONE
        }
        dialogView.findViewById<EditText>(R.id.input_des_write_msg_dialog).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Runs on every edit, so the send button tracks whether the field is empty.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                checkTextField(dialogView.findViewById<Button>(R.id.right_des_write_msg_dialog_button))
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        dialogView.findViewById<Button>(R.id.left_des_write_msg_dialog_button).setOnClickListener {
            this.clickDialogButtonListener!!.onClickLeftButton(it)
        }
        dialogView.findViewById<Button>(R.id.right_des_write_msg_dialog_button).setOnClickListener {
            this.clickDialogButtonListener!!.onClickRightButton(it)
        }

        builder.setCancelable(true)

        alertDialog = builder.create()

        alertDialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Show the dialog at the bottom of the screen without dimming the content behind it
        val window = alertDialog!!.window
        val wlp = window!!.attributes
        wlp.gravity = Gravity.BOTTOM
        // Clearing FLAG_DIM_BEHIND with an AND of its inverse leaves all other window flags
        // untouched.
        wlp.flags = wlp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        window.attributes = wlp
        // For PICKED_UP the initial check is skipped, so the right button keeps its layout state
        // until the first edit.
        if (action != MessageAction.PICKED_UP)
            checkTextField(dialogView.findViewById<Button>(R.id.right_des_write_msg_dialog_button))
    }

    fun checkTextField(rightButton: Button) {
        // Empty text gives alpha 0.2 and a disabled button; any character, even a space, gives
        // alpha 1 and enables it.
        rightButton.alpha = if (messageInput.text.toString().isEmpty()) 0.2F else 1F
        rightButton.isEnabled = messageInput.text.toString().isNotEmpty()
        rightButton.isClickable = messageInput.text.toString().isNotEmpty()
    }

    fun dismissDialog() {
        alertDialog?.dismiss()
    }

    /**
     * Reads the live field, so it includes the user's edits rather than only the prefilled msg.
     */
    fun getMsg(): String {
        return messageInput.text.toString()
    }

    fun showDialog() {
        alertDialog!!.show()
    }

    interface OnClickDialogButtonListener {

        fun onClickLeftButton(v: View)
        fun onClickRightButton(v: View)
    }
}
