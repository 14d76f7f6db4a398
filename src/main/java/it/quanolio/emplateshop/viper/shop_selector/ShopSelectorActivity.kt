/*
 * Shows a list of shops the user can choose to manage. onCreate reads a parcelable ManageableShop
 * list from the launching intent, sets the header texts, wires the recycler adapter and then emits
 * an OnCreate event with that list on uiEvents. The presenter built in createPresenter consumes
 * these events and answers through setState, which either appends shops to the adapter or logs an
 * error. Clicks coming from the adapter are forwarded into the same uiEvents stream.
 */
package it.quanolio.emplateshop.viper.shop_selector

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.mateuszkoslacz.moviper.base.view.activity.autoinject.passive.ViperAiPassiveActivity
import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.shop_selector.adapter.ShopSelectorAdapter

import kotlinx.android.synthetic.main.activity_shop_selector.*

import timber.log.Timber

class ShopSelectorActivity : ViperAiPassiveActivity<ShopSelectorContract.View>(),
    ShopSelectorContract.View {

    /**
     * A PublishSubject does not replay, so an event emitted before anything subscribes is lost.
     */
    override val uiEvents = PublishSubject.create<UiEvent>()

    private val adapter = ShopSelectorAdapter()

    override fun createPresenter(): ViperPresenter<ShopSelectorContract.View> =
        ShopSelectorPresenter()

    override fun getLayoutId(): Int = R.layout.activity_shop_selector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_selector)

        // Evaluates to null when there are no extras or the key is missing, and OnCreate then
        // carries null. toList() turns the ArrayList into a read-only List.
        val list = intent?.extras?.getParcelableArrayList<ManageableShop>(
            IntentKeys.SHOP_SELECTOR_LIST.name
        )?.toList()

        setTitleAndSubtitle()
        setupRecyclerAdapter()

        uiEvents.onNext(
            ShopSelectorEvent.OnCreate(list)
        )
    }

    override fun setState(state: ShopSelectorState) {
        when (state) {

            is ShopSelectorState.DisplayData -> {
                // addAll appends, so a second DisplayData state adds its shops after the ones
                // already shown instead of replacing them.
                adapter.manageableShops.addAll(state.manageableShops)
                adapter.notifyDataSetChanged()
            }

            is ShopSelectorState.Error -> {
                // The error is only logged at debug level and nothing is shown to the user.
                Timber.d(state.error, "an error occurred")
            }
        }
    }

    private fun setTitleAndSubtitle() {
        expanded_title.text = resources.getString(R.string.shops)
        toolbar_title.text = resources.getString(R.string.shops)

        expanded_subtitle.text = resources.getString(R.string.select_shop_to_manage)
        expanded_subtitle.visibility = View.VISIBLE
    }

    private fun setupRecyclerAdapter() {
        recycler.adapter = adapter
        recycler.layoutManager = LinearLayoutManager(this)
        // The subject subscribes as an observer, so adapter events reach the presenter through
        // uiEvents. A completion or error from adapterEvents would also end uiEvents.
        adapter.adapterEvents.subscribe(uiEvents)
    }
}
