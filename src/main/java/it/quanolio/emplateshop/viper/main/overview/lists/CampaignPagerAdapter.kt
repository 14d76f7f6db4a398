/*
 * A ViewPager adapter with three pages, one per tab. Each page is a RecyclerView bound to one of
 * three long-lived list adapters. The page views are inflated in instantiateItem and removed in
 * destroyItem, while the adapters and their items persist. setAdapterItems sends a tab's campaigns
 * to the adapter for that tab.
 */
package it.quanolio.emplateshop.viper.main.overview.lists

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.viper.main.overview.CampaignClickListener

class CampaignPagerAdapter(
    private val context: Context,
    listener: CampaignClickListener
) : PagerAdapter() {

    /**
     * The list order (ACTIVE, UPCOMING, EXPIRED) fixes the pager position for each tab.
     * setAdapterItems relies on the same indexes 0, 1 and 2, so both places must change together.
     */
    private val recyclerViewAdapters: List<CampaignRecyclerViewAdapter> = listOf(
        CampaignRecyclerViewAdapter(
            listOf(),
            listener,
            TabType.ACTIVE
        ), CampaignRecyclerViewAdapter(
            listOf(),
            listener,
            TabType.UPCOMING
        ), CampaignRecyclerViewAdapter(
            listOf(),
            listener,
            TabType.EXPIRED
        )
    )

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layout = LayoutInflater.from(context)
            .inflate(R.layout.fragment_campaign_list, container, false)

        // If the inflated root is not a RecyclerView, the page is still added, but it has no list.
        if (layout is RecyclerView) {
            with(layout) {
                layoutManager =
                    LinearLayoutManager(layout.context)
                // When a page is re-created, the same adapter instance is reattached, so it still
                // shows the items it had.
                adapter = recyclerViewAdapters[position]
            }
        }
        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // obj is the view that instantiateItem returned, so this cast holds.
        container.removeView(obj as View)
    }

    override fun getCount(): Int = recyclerViewAdapters.size

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity works here because instantiateItem returns the page view itself as its key
        // object.
        return view == obj
    }

    fun setAdapterItems(tabCampaigns: List<Campaign>, type: TabType) {
        when (type) {
            TabType.ACTIVE -> {
                recyclerViewAdapters[0].setItems(tabCampaigns)
            }
            TabType.UPCOMING -> {
                recyclerViewAdapters[1].setItems(tabCampaigns)
            }
            TabType.EXPIRED -> {
                recyclerViewAdapters[2].setItems(tabCampaigns)
            }
        }
        // This notifies the pager, not the lists. Updating the list contents is left to setItems
        // on each list adapter.
        notifyDataSetChanged()
    }
}
