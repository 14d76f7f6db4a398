/*
 * Serves a fixed list of fragments and tab titles to a ViewPager; addFragment calls add them in
 * order before the adapter is attached. Each time a new page becomes primary, the adapter has the
 * MeasuredViewPager measure that page's view.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TwoTabbedDialogAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val fragmentCollection = ArrayList<Fragment>()
    var mTitleCollection: MutableList<String> = ArrayList()
    /**
     * -1 matches no page, so the first primary page is measured once its view exists.
     */
    private var mCurrentPosition = -1

    fun addFragment(title: String, fragment: Fragment) {
        mTitleCollection.add(title)
        fragmentCollection.add(fragment)
    }

    override fun getCount(): Int {
        return fragmentCollection.size
    }

    override fun getItem(position: Int): Fragment {
        return fragmentCollection[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mTitleCollection[position]
    }

    /**
     * Measures only when the position changes and the fragment has a view. Until then
     * mCurrentPosition keeps its old value, so a page without a view is retried on the next call.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)

        if (position != mCurrentPosition) {
            val fragment = obj as Fragment
            val pager = container as MeasuredViewPager
            if (fragment.view != null) {
                mCurrentPosition = position
                pager.measureCurrentView(fragment.view)
            }
        }
    }
}
