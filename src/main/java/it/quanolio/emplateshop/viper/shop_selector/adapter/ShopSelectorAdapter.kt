/*
 * Shows a list of manageable shops in a RecyclerView and reports taps as ShopClicked events on an
 * Rx subject. Each row is built from the shop_view_holder layout and filled by
 * ShopViewHolder.bind, which gets a callback that pushes the event.
 */
package it.quanolio.emplateshop.viper.shop_selector.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.subjects.PublishSubject
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.shop_selector.ShopSelectorEvent

class ShopSelectorAdapter : RecyclerView.Adapter<ShopViewHolder>() {

    /**
     * Read directly by the adapter, so any caller that changes this list must also call a
     * RecyclerView notify method.
     */
    val manageableShops: MutableList<ManageableShop> = mutableListOf()

    /**
     * A PublishSubject does not replay, so subscribers only get taps that happen after they
     * subscribe.
     */
    val adapterEvents = PublishSubject.create<UiEvent>()

    override fun getItemCount(): Int = manageableShops.size

    override fun onBindViewHolder(holder: ShopViewHolder, position: Int) {
        // The lambda reads manageableShops[position] when the tap happens, not when the row is
        // bound.
        holder.bind(manageableShops[position]) { adapterEvents.onNext(ShopSelectorEvent.ShopClicked(manageableShops[position])) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopViewHolder {
        return ShopViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.shop_view_holder, parent, false)
        )
    }
}
