/*
 * Replaces the main container's fragment after popping the whole back stack, so Back cannot return
 * to earlier screens.
 */
package it.quanolio.emplateshop.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import it.quanolio.emplateshop.R

class Transitions {
    companion object {
        fun replaceTo(supportFragmentManager: FragmentManager, fragment: Fragment) {
            supportFragmentManager.apply {
                popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                beginTransaction().replace(R.id.main_fragment_container, fragment).commit()
            }
        }
    }
}
