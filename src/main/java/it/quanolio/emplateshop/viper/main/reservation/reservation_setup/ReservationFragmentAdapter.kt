package it.quanolio.emplateshop.viper.main.reservation.reservation_setup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The two slides of the reservation setup guide, in order.
 */
class ReservationFragmentAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int = 2

    override fun getItem(position: Int): Fragment =
        if (position == 0) ReservationFirstFragment() else ReservationSecondFragment()
}
