/*
 * Runs the reservation setup guide activity under Robolectric and checks its two-page flow. The
 * first page shows one tab dot per page and hides the got-it button. The second page hides the
 * dots, shows the button, and the button finishes the activity. A second instance checks that the
 * close button finishes it as well.
 */
package it.quanolio.emplateshop.viper.main.reservation.reservation_setup

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReservationSetupGuideTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun guideShowsTwoPagesAndTheLastOneOffersGotIt() {
        val guide = Robolectric.buildActivity(ReservationSetupGuide::class.java).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.reservation_guide_up_viewPager)
        val dots = guide.findViewById<TabLayout>(R.id.tab_layout_reservation_guide_up)
        val gotIt = guide.findViewById<View>(R.id.btn_got_it)
        assertEquals(2, dots.tabCount)
        // Visibility is checked only once the first page's fragment has a view, so these
        // assertions do not run before that page exists.
        waitFor { guide.supportFragmentManager.fragments.any { it is ReservationFirstFragment && it.view != null } }
        assertEquals(View.VISIBLE, dots.visibility)
        assertEquals(View.GONE, gotIt.visibility)

        pager.currentItem = 1
        waitFor { guide.supportFragmentManager.fragments.any { it is ReservationSecondFragment && it.view != null } }
        assertEquals(View.GONE, dots.visibility)
        assertEquals(View.VISIBLE, gotIt.visibility)
        gotIt.performClick()
        assertTrue(guide.isFinishing)

        // A fresh instance is needed because the first one is already finishing.
        val other = Robolectric.buildActivity(ReservationSetupGuide::class.java).setup().get()
        other.findViewById<View>(R.id.onborading_close_btn).performClick()
        assertTrue(other.isFinishing)
    }
}
