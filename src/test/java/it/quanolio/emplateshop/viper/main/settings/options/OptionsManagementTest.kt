/*
 * Checks the option management screen against the stub server. It lists the shop's parameter
 * options and shows the delete item only while a row is selected. Deleting removes the selected
 * options on the server and reloads the list. A failed delete shows an error dialog, and the
 * screen keeps working afterwards.
 */
package it.quanolio.emplateshop.viper.main.settings.options

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView
import it.quanolio.emplateshop.*
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.viper.QuanolioShopApp
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OptionsManagementTest {
    @get:Rule val stub = StubServerRule()

    private fun OptionsManagementActivity.rowViews(): List<View> {
        val rv = findViewById<RecyclerView>(R.id.manage_parameter_options_rv)
        // Nothing lays the RecyclerView out in this test. Measuring it and laying it out on a 1000
        // by 2000 area creates a child view for each row that fits.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun View.label() = findViewById<TextView>(R.id.option_item_tv).text.toString()
    private fun OptionsManagementActivity.rows() = rowViews().map { it.label() }
    /**
     * first throws if no row carries that label.
     */
    private fun OptionsManagementActivity.click(option: String) = rowViews().first { it.label() == option }.performClick()
    private fun OptionsManagementActivity.menu() = findViewById<Toolbar>(R.id.toolbar).menu
    private fun OptionsManagementActivity.deleteShown() = menu().findItem(R.id.options_delete).isVisible
    private fun OptionsManagementActivity.delete() = menu().performIdentifierAction(R.id.options_delete, 0)

    private fun open(): OptionsManagementActivity {
        signIn() // Forno Nord: Small, Large, Whole grain, Gluten free
        return Robolectric.buildActivity(OptionsManagementActivity::class.java).setup().get().also { screen ->
            waitFor { screen.rows().isNotEmpty() }
        }
    }

    @Test
    fun selectedOptionsAreDeletedOnTheServerAndTheListRefreshed() {
        val screen = open()
        // The rows appear in the reverse of the order given in the signIn comment.
        assertEquals(listOf("Gluten free", "Whole grain", "Large", "Small"), screen.rows())
        assertFalse(screen.deleteShown())
        screen.click("Small")
        assertTrue(screen.deleteShown())
        // A second click unselects the row, and with nothing selected the delete item hides again.
        screen.click("Small")
        assertFalse(screen.deleteShown())

        screen.click("Large")
        screen.click("Small")
        screen.delete()
        waitFor { screen.rows() == listOf("Gluten free", "Whole grain") }
        // The refreshed user keeps the server's order, the reverse of the rows shown.
        assertEquals(listOf("Whole grain", "Gluten free"), Auth.currentUser()!!.shop.parameterOptions)
        assertFalse(screen.deleteShown())
    }

    @Test
    fun aFailedDeleteShowsTheErrorAndALaterDeleteStillWorks() {
        val screen = open()
        // a shop the user may not manage: the server answers 403
        QuanolioShopApp.sharedPrefs.edit { putInt(PrefKeys.SHOP_ID.name, 999) }
        screen.click("Small")
        screen.delete()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals(screen.getString(R.string.error_unknown), message)

        // Small is still selected after the failed delete, so this delete needs no new click and
        // removes only Small.
        QuanolioShopApp.sharedPrefs.edit { putInt(PrefKeys.SHOP_ID.name, 101) }
        screen.delete()
        waitFor { screen.rows() == listOf("Gluten free", "Whole grain", "Large") }
    }
}
