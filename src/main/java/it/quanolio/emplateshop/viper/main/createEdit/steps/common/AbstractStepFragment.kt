/*
 * Base class for the steps of the campaign stepper. It supplies toast-container setup,
 * soft-keyboard helpers and default BlockingStep handling. The back, next and complete handlers
 * each clear pending toasts before passing control to the stepper callback. Those handlers are
 * @CallSuper, so an override that skips super never advances the stepper.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.common

import android.content.Context
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.annotation.CallSuper
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.stepstone.stepper.BlockingStep
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.util.toast.QuanolioToastManager

abstract class AbstractStepFragment : Fragment(), BlockingStep {

    // SETUP

    fun setupQuanolioToastManager() {
        val toastsLayout = view?.findViewById<ViewGroup?>(getToastContainerId())

        if (toastsLayout !is RelativeLayout)
            throw IllegalArgumentException("Toast container layout must be an instance of RELATIVE LAYOUT")

        quanolioToastManager = activity?.let { QuanolioToastManager(it, toastsLayout) }
    }

    /**
     * Each subclass returns the id of a RelativeLayout in its own layout.
     */
    @IdRes
    abstract fun getToastContainerId(): Int

    protected var quanolioToastManager: QuanolioToastManager? = null

    // TEXT INPUT MANAGEMENT

    fun showSoftKeyboard() {
        val activity = activity
        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        val editText = requireView().findViewById<TextInputLayout?>(R.id.campaign_title_layout)?.editText
        editText?.requestFocus()

    }

    /**
     * Does nothing unless the activity currently has a focused view whose window token can be
     * used.
     */
    fun hideSoftKeyboard() {
        val activity = activity
        val view = activity?.currentFocus
        if (view != null) {
            val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    // STEPPER MANAGEMENT

    @CallSuper
    override fun onBackClicked(callback: StepperLayout.OnBackClickedCallback?) {
        quanolioToastManager?.hideToastAndClearQueue()
        callback?.goToPrevStep()
    }

    abstract override fun verifyStep(): VerificationError?

    override fun onError(verificationError: VerificationError) {
        val view = view

        if (view != null) {
            val errorMessage = verificationError.errorMessage
            Snackbar.make(view, errorMessage, Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onSelected() {
    }

    @CallSuper
    override fun onCompleteClicked(callback: StepperLayout.OnCompleteClickedCallback?) {
        quanolioToastManager?.hideToastAndClearQueue()
        callback?.complete()
    }
    @CallSuper
    override fun onNextClicked(callback: StepperLayout.OnNextClickedCallback?) {
        quanolioToastManager?.hideToastAndClearQueue()
        callback?.goToNextStep()
    }

    @CallSuper
    override fun onDetach() {
        super.onDetach()
        // Clearing on detach keeps queued toasts from showing after the step is gone.
        quanolioToastManager?.hideToastAndClearQueue()
    }
}
