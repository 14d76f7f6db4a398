/*
 * Checks the campaigns overview in MainActivity: the three tab counts, card order and contents,
 * the card buttons that start the wizard or explain, deletion with reload, the approval badge and
 * managed-shop subtitle, the onboarding sheet followed by the rating prompt, and the mall-visits
 * toast after the fragment's view is recreated. Most tests sign in through signInConsented and
 * mark the click-and-collect onboarding as shown, so neither the consent dialog nor the sheet
 * covers the screen. They then start MainActivity and read views out of the campaign pager. card
 * finds a card by name by polling the laid-out rows, because the lists fill asynchronously.
 */
package it.quanolio.emplateshop.viper.main.overview

import android.content.Intent
import android.view.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import it.quanolio.emplateshop.*
import it.quanolio.emplateshop.data.*
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.data.api.models.PostPeriod
import it.quanolio.emplateshop.data.local.campaign.CouponContent
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.main.MainActivity
import it.quanolio.emplateshop.viper.main.approval.list.ApprovalListActivity
import it.quanolio.emplateshop.viper.main.createEdit.CreateEditCampaignActivity
import it.quanolio.emplateshop.viper.main.reservation.reservation_setup.ReservationSetupGuide
import it.quanolio.emplateshop.viper.shop_selector.ShopSelectorActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CampaignsOverviewTest {
    @get:Rule val stub = StubServerRule()

    /** The owner, consent already given, so no consent dialog interferes. */
    private fun signInConsented(shopIndex: Int = 0) {
        signIn(shopIndex = shopIndex)
        // Consent is posted first, then the user is read again with getMe and stored in Auth, so
        // the user already carries the consent when MainActivity starts.
        Api.quanolioShopApi.postConsent().blockingGet()
        Auth.setUser(Api.quanolioShopApi.getMe().blockingGet())
    }

    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun tabText(main: MainActivity, i: Int) =
        (main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(i)!!.customView as TextView).text.toString()

    private fun rows(main: MainActivity): List<View> {
        val pager = main.findViewById<ViewPager>(R.id.campaign_viewpager)
        // Each pager child is cast to ViewGroup and its children taken as cards, so only pages and
        // rows that are currently attached are returned.
        return (0 until pager.childCount).map { pager.getChildAt(it) as ViewGroup }
            .flatMap { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    }

    private fun card(main: MainActivity, name: String): View {
        // The rows are rebuilt on every call, so the wait and the lookup each walk the pager
        // afresh.
        waitFor { rows(main).any { it.findViewById<TextView>(R.id.name)?.text == name } }
        return rows(main).first { it.findViewById<TextView>(R.id.name)?.text == name }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun nextStarted(main: MainActivity): Intent {
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent off the queue, so successive calls see successive
        // starts.
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun tabsShowCountsSortedCardsAndTheirContents() {
        signInConsented()
        ClickAndCollect.flagShownOnboarding()
        val main = startMain()
        // With the seeded data the tabs read two active, one upcoming and one expired campaign.
        waitFor { tabText(main, 0) == "Active (2)" }
        assertEquals("Upcoming (1)", tabText(main, 1))
        assertEquals("Expired (1)", tabText(main, 2))
        // active tab sorted by start: 10 (-3d) before 13 (-1d)
        val croissant = card(main, "Croissant morning deal")
        val bread = card(main, "Bread basket promo")
        val activePage = croissant.parent as ViewGroup
        assertTrue(activePage.indexOfChild(croissant) < activePage.indexOfChild(bread))
        assertEquals("CLICK & COLLECT", text(croissant, R.id.label_chain))
        // The three price texts are joined with spaces so they can be compared in one assert.
        assertEquals("2.90 3.90 25%", listOf(R.id.price, R.id.before, R.id.discount).joinToString(" ") { text(croissant, it) })
        assertEquals("Size: Small, Large", (croissant.findViewById<ViewGroup>(R.id.parameters_container).getChildAt(0) as TextView).text.toString())
        assertEquals("312 41 17", listOf(R.id.views, R.id.mall_visits, R.id.redemptions).joinToString(" ") { text(croissant, it) })
        assertTrue(croissant.findViewById<View>(R.id.button_update_stock).isShown)
        // Only the text after the last "| " is compared, so any parts before it in the label are
        // ignored.
        assertEquals("NEEDS MALL APPROVAL", text(bread, R.id.label_chain).substringAfterLast("| "))
        assertFalse(bread.findViewById<View>(R.id.redemptions_block).isShown)
        assertFalse(bread.findViewById<View>(R.id.button_update_stock).isShown)
    }

    @Test
    fun cardActionsOpenTheWizardOrExplain() {
        signInConsented()
        ClickAndCollect.flagShownOnboarding()
        // A campaign created with nothing but a name becomes the card whose edit button must raise
        // an alert instead of the wizard.
        Api.quanolioShopApi.createCampaign(Campaign(name = "Old format")).blockingGet()
        val main = startMain()
        val croissant = card(main, "Croissant morning deal")

        croissant.findViewById<View>(R.id.button_edit).performClick()
        var intent = nextStarted(main)
        assertEquals(CreateEditCampaignActivity::class.java.name, intent.component!!.className)
        assertEquals(10, intent.getParcelableExtra<Campaign>(IntentKeys.CAMPAIGN.name)!!.id)
        // A plain edit carries only the campaign, with neither the PREVIEW nor the STOCK_STATUS
        // flag.
        assertFalse(intent.hasExtra(IntentKeys.PREVIEW.name) || intent.hasExtra(IntentKeys.STOCK_STATUS.name))

        // Tapping the thumbnail opens the same wizard with PREVIEW set to true.
        croissant.findViewById<View>(R.id.thumbnail).performClick()
        intent = nextStarted(main)
        assertTrue(intent.getBooleanExtra(IntentKeys.PREVIEW.name, false))

        // The update-stock button opens it with STOCK_STATUS set to true.
        croissant.findViewById<View>(R.id.button_update_stock).performClick()
        intent = nextStarted(main)
        assertTrue(intent.getBooleanExtra(IntentKeys.STOCK_STATUS.name, false))

        // a campaign the app can't edit: an alert, no wizard
        card(main, "Old format").findViewById<View>(R.id.button_edit).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Earlier intents were all taken by nextStarted, so null here shows that the alert started
        // nothing.
        assertNull(shadowOf(main).peekNextStartedActivity())

        // mall-visits info toast with a close button
        croissant.findViewById<View>(R.id.mall_visits_info_button).performClick()
        val wrapper = main.findViewById<ViewGroup>(R.id.campaigns_fragment_toast_wrapper)
        // The toast is added to the wrapper as its only child; its first button removes it, which
        // leaves the wrapper empty.
        waitFor { wrapper.childCount == 1 }
        assertEquals(main.getString(R.string.mall_visits_explanation),
            wrapper.findViewById<TextView>(R.id.quanolio_toast_message).text.toString())
        wrapper.findViewById<ViewGroup>(R.id.quanolio_toast_buttons).getChildAt(0).performClick()
        assertEquals(0, wrapper.childCount)
    }

    @Test
    fun deleteAsksThenDeletesOnServerAndReloadsIntoEmptyState() {
        signInConsented()
        ClickAndCollect.flagShownOnboarding()
        val main = startMain()
        waitFor { tabText(main, 2) == "Expired (1)" }
        // Page 2 is the expired tab; selecting it lets its card be laid out for card to find.
        main.findViewById<ViewPager>(R.id.campaign_viewpager).currentItem = 2
        card(main, "Holiday cake preorder").findViewById<View>(R.id.button_delete).performClick()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A label with no count in parentheses shows the expired tab is now empty, which also
        // shows the list was reloaded.
        waitFor { tabText(main, 2) == "Expired" }
        // Id 12 is the expired campaign just deleted; the server must no longer list it.
        assertTrue(Api.quanolioShopApi.getCampaigns().blockingGet().none { it.id == 12 })
        main.findViewById<ViewPager>(R.id.campaign_viewpager).currentItem = 2 // the reload starts the pager afresh
        waitFor { rows(main).any { it.findViewById<TextView>(R.id.empty_text)?.text == main.getString(R.string.no_expired_campaigns) } }
        assertEquals("Active (2)", tabText(main, 0))
    }

    @Test
    fun approvalBadgeAndManagedShopSubtitleOpenTheirScreens() {
        signInConsented(shopIndex = 1) // Sportello Centro: chain shop, campaign 21 awaits approval
        // Setting this flag before start is what lets the toolbar show the managed-shop subtitle.
        QuanolioShopApp.sharedPrefs.edit { putBoolean(PrefKeys.HAS_MORE_SHOPS_TO_MANAGE.name, true) }
        val main = startMain()
        val toolbar = main.findViewById<Toolbar>(R.id.campaigns_toolbar)
        // The badge is shown only once the approvals have loaded, hence the wait before reading
        // its count.
        waitFor { toolbar.findViewById<TextView>(R.id.approval_item_text)?.isShown == true }
        assertEquals("1", toolbar.findViewById<TextView>(R.id.approval_item_text).text.toString())
        toolbar.findViewById<View>(R.id.approval_menu_item).performClick()
        assertEquals(ApprovalListActivity::class.java.name, nextStarted(main).component!!.className)

        val subtitle = main.findViewById<TextView>(R.id.subtitle)
        waitFor { subtitle.isShown }
        assertEquals("You are managing Sportello Centro", subtitle.text.toString())
        subtitle.performClick()
        assertEquals(ShopSelectorActivity::class.java.name, nextStarted(main).component!!.className)
    }

    @Test
    fun onboardingSheetOpensTheGuideOnceThenTheRatingPromptMayShow() {
        signInConsented()
        val main = startMain()
        // The onboarding flag is not set in this test, so the bottom sheet shows as soon as
        // MainActivity starts.
        waitFor { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.btn_bottomsheet_give_permision).performClick()
        assertEquals(ReservationSetupGuide::class.java.name, nextStarted(main).component!!.className)
        assertTrue(ClickAndCollect.hasShownOnboarding())

        // on a later day the rating prompt shows instead; its positive button opens the store
        QuanolioShopApp.sharedPrefs.edit { putString(PrefKeys.FIRST_LAUNCH.name, "2020-01-01T00:00:00+0000") }
        val again = startMain()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The store URI is built from the app's own package name.
        assertEquals("market://details?id=" + again.packageName, nextStarted(again).dataString)
    }

    @Test
    fun aCardOfACampaignWithPeriodsButNoFieldsHasNoCouponContent() =
        assertNull(CouponContent.fromJson(Campaign(postperiods = mutableListOf(PostPeriod(1, Date(), Date())))))

    @Test
    fun aRecreatedViewShowsTheMallVisitsToast() {
        signInConsented()
        ClickAndCollect.flagShownOnboarding()
        val main = startMain()
        // !! fails the test if no fragment sits in main_fragment_container.
        val campaigns = main.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!
        val showToast = {
            card(main, "Croissant morning deal").findViewById<View>(R.id.mall_visits_info_button).performClick()
            val wrapper = main.findViewById<ViewGroup>(R.id.campaigns_fragment_toast_wrapper)
            waitFor { wrapper.childCount == 1 }
        }
        showToast()
        // Detaching and then attaching with commitNow destroys and recreates the fragment's view
        // right away while keeping the fragment, so the second showToast runs against the new view
        // hierarchy.
        main.supportFragmentManager.beginTransaction().detach(campaigns).commitNow()
        main.supportFragmentManager.beginTransaction().attach(campaigns).commitNow()
        showToast()
    }
}
