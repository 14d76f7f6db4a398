/*
 * Shows the shop's parameter options and lets the user delete the checked ones. It acts as the
 * passive view of the screen. Lifecycle starts and taps on the delete menu item are pushed into
 * PublishSubjects that the presenter subscribes to. The presenter calls back into bindOptions,
 * showProgress, hideProgress, showError and clearActionMode. The mActionMode flag records whether
 * the delete item is visible, and onItemChecked flips it as the checked count moves between zero
 * and non-zero.
 */
package it.quanolio.emplateshop.viper.main.settings.options

import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.mateuszkoslacz.moviper.base.view.activity.autoinject.passive.ViperAiPassiveActivity
import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.toUiFriendlyError
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible

import org.jetbrains.anko.alert

import kotlinx.android.synthetic.main.activity_options_management.*

class OptionsManagementActivity : ViperAiPassiveActivity<OptionsManagementContract.View>(), OptionsManagementContract.View {

    var listAdapter: OptionManagementListAdapter? = null
    // True only while the delete menu item is visible, so the toolbar is not updated again on
    // every further check.
    var mActionMode  = false

    // A PublishSubject does not replay, so an emission reaches only a presenter that is already
    // subscribed.
    override val onStart: PublishSubject<Activity> = PublishSubject.create()
    override val onDeleteClicked: PublishSubject<List<String>> = PublishSubject.create()

    override fun injectViews() {

        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.manage_parameter_options)
    }

    override fun createPresenter(): ViperPresenter<OptionsManagementContract.View> = OptionsManagementPresenter()

    override fun getLayoutId(): Int = R.layout.activity_options_management

    override fun bindOptions(options: List<String>?) {

        if (options != null) {


            // A new adapter is built on every bind, so after a reload, such as after a deletion,
            // the selection starts empty.
            listAdapter = OptionManagementListAdapter(options, object : OptionManagementListAdapter.OptionClickListener {

                override fun onOptionCheckBoxClicked(view: View, isChecked: Boolean) {

                    onItemChecked()
                }
            })

            manage_parameter_options_rv.layoutManager = LinearLayoutManager(context)
            manage_parameter_options_rv.adapter = listAdapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.option_manage_menu, menu)



        // Hide the delete option by default
        menu.findItem(R.id.options_delete)?.apply {

            // Stays hidden until at least one option is checked.
            isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {


        when (item?.itemId) {


            R.id.options_delete -> {

                listAdapter?.let {

                    // Sends the adapter's current selection to the presenter; nothing is sent if
                    // options were never bound.
                    onDeleteClicked.onNext(it.getSelectedOptions())
                }
            }
        }

        return true
    }

    fun onItemChecked() {

        listAdapter?.let {

            // Checking the first option makes the count 1 while mActionMode is false, so delete is
            // shown. Unchecking it makes the count 0 while mActionMode is true, so delete is
            // hidden.
            if (it.checkedItemCount > 0 && !mActionMode) {


                prepareToolbar()


            } else if (it.checkedItemCount == 0 && mActionMode) {


                clearActionMode()
            }

        }



    }

    override fun clearActionMode() {
        mActionMode = false

        val menuItem = toolbar.menu.findItem(R.id.options_delete)
        menuItem.isVisible = false
    }

    private fun prepareToolbar() {

        val menuItem = toolbar.menu.findItem(R.id.options_delete)
        menuItem.isVisible = true
        mActionMode = true
    }

    override fun hideProgress() {

        progress_options_manage.gone()
        manage_parameter_options_rv.visible()
    }

    override fun showError(error: Throwable) {

        hideProgress()
        // Converts the error with toUiFriendlyError before its message is shown in an alert.
        alert(error.toUiFriendlyError(context).localizedMessage).show()
    }

    override fun showProgress() {

        progress_options_manage.visible()
        // Brought to front so the spinner draws above the list, which showProgress does not hide.
        progress_options_manage.bringToFront()
    }

    override fun onStart() {

        super.onStart()
        // Emitted after super.onStart, so the presenter reloads the options each time the screen
        // becomes visible.
        onStart.onNext(this)
    }
}
