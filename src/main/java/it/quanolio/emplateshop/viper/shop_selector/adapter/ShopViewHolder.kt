/*
 * Fills one shop row with its name and logo, and forwards row taps to a callback from the adapter.
 */
package it.quanolio.emplateshop.viper.shop_selector.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.ManageableShop
import it.quanolio.emplateshop.util.Image

class ShopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Lazy lookups run findViewById once per holder, on first bind, and the cached views are
     * reused when the holder is recycled.
     */
    private val name: TextView by lazy { itemView.findViewById<TextView>(R.id.shop_name) }
    private val logo: ImageView by lazy { itemView.findViewById<ImageView>(R.id.shop_logo) }

    fun bind(manageableShop: ManageableShop, clickCallback: () -> Unit) {
        name.text = manageableShop.name
        manageableShop.logo?.let { Image.show(itemView.context, logo, it) }
        // Each bind replaces the previous listener, so a recycled row only calls its latest
        // callback.
        itemView.setOnClickListener {
            clickCallback()
        }
    }
}
