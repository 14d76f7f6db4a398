/*
 * Runs a paged guide: a ViewPager filled by the fragment adapter, with a TabLayout linked to it as
 * the page indicator. A page-change listener swaps the tabs for the confirm button on the last
 * page, and both the close button and the confirm button finish the activity.
 */
package it.quanolio.emplateshop.viper.main.reservation.reservation_setup

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.viper.widgets.QuanolioButton

class ReservationSetupGuide : AppCompatActivity() {

    /**
     * Created when the activity is constructed and kept in a field so the page listener can read
     * its count.
     */
    var pagerAdapter = ReservationFragmentAdapter(supportFragmentManager)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation_setup_guide)
        findViewById<ViewPager>(R.id.reservation_guide_up_viewPager).adapter = pagerAdapter
        // Links the tabs to the pager after the adapter is set, so the tabs are built from the
        // adapter's pages.
        findViewById<TabLayout>(R.id.tab_layout_reservation_guide_up)
            .setupWithViewPager(findViewById(R.id.reservation_guide_up_viewPager))
        findViewById<Button>(R.id.onborading_close_btn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        findViewById<QuanolioButton>(R.id.btn_got_it).setIconResource(R.drawable.arrow_right_icon_opacity_30)
        findViewById<ViewPager>(R.id.reservation_guide_up_viewPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // With a count of 3, position 2 hides the tabs and shows the button, while
                // positions 0 and 1 do the reverse. Until a page is selected, both views keep
                // their layout visibility.
                override fun onPageSelected(position: Int) {
                    // On the last page the tabs give way to the confirm button
                    if (position == pagerAdapter.count - 1) {
                        findViewById<TabLayout>(R.id.tab_layout_reservation_guide_up).visibility =
                            View.GONE
                        findViewById<QuanolioButton>(R.id.btn_got_it).visibility = View.VISIBLE
                    } else {
                        findViewById<TabLayout>(R.id.tab_layout_reservation_guide_up).visibility =
                            View.VISIBLE
                        findViewById<QuanolioButton>(R.id.btn_got_it).visibility =
                            View.GONE
                    }
                }

            })



        // Closing from the last page does the same as the close button.
        findViewById<QuanolioButton>(R.id.btn_got_it).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
    }
}
