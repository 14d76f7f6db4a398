/*
 * Runs a passive login screen. It turns taps on the login, forgot-password and support buttons,
 * plus the keyboard's Done action, into observable streams for its presenter. It changes its views
 * only when told to through showLoading or showError. The presenter is created with the activity,
 * returned by createPresenter and handed the intent extras in injectViews.
 */
package it.quanolio.emplateshop.viper.login

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import com.jakewharton.rxbinding2.view.RxView
import com.mateuszkoslacz.moviper.base.view.activity.autoinject.passive.ViperAiPassiveActivity
import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.data.local.LoginBundle
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : ViperAiPassiveActivity<LoginContract.View>(), LoginContract.View {

    // Built eagerly as a field, so the same instance is returned by createPresenter and receives
    // the extras in injectViews.
    var myPresenter = LoginPresenter()

    override val keyboardReturn: PublishSubject<LoginBundle> = PublishSubject.create()

    // Lazy, so loginBtn is looked up only when the stream is first read, after the layout exists;
    // each click emits the fields' current text.
    override val loginClicks: Observable<LoginBundle> by lazy {
        RxView.clicks(loginBtn).map { loginBundle() }
    }


    override fun createPresenter(): ViperPresenter<LoginContract.View> {
        return myPresenter
    }

    override fun getLayoutId() = R.layout.activity_login

    override val forgotPasswordClick: Observable<ButtonClick> by lazy {
        RxView.clicks(forgot_button).map { ButtonClick(R.id.forgot_button) }
    }

    override val contactSupportClick: Observable<ButtonClick> by lazy {
        RxView.clicks(contact_support).map { ButtonClick(R.id.contact_support) }
    }

    override fun injectViews() {
        super.injectViews()
        myPresenter.extras = intent.extras
        passwordField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Only the Done action emits a bundle, but the listener returns true for every
                // action.
                keyboardReturn.onNext(loginBundle())
            }
            // Return true otherwise it closes the keyboard
            true
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(passwordField.windowToken, 0)
    }

    // Restores the buttons hidden by showLoading and shows the error's localized message in place
    // of the spinner.
    override fun showError(error: Throwable) {
        progressBar.gone()
        loginBtn.visible()
        forgot_button.visible()
        contact_support.visible()
        errorText.visible()
        errorText.text = error.localizedMessage
    }

    override fun showLoading() {
        hideKeyboard()
        errorText.gone()
        progressBar.visible()
        loginBtn.gone()
        forgot_button.gone()
        contact_support.gone()
    }

    internal fun loginBundle(): LoginBundle {
        return LoginBundle(
                email = loginField.text.toString(),
                password = passwordField.text.toString()
        )
    }

}
