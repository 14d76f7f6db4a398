/*
 * Robolectric tests of the approval list screen and its adapter, run against a stub server after
 * signing in. Each screen test opens the list through openList, which waits until the RecyclerView
 * shows at least one row. It then clicks row or dialog buttons and checks both the row's sections
 * and the campaigns the server returns through the API afterwards. Holding the stub server's lock
 * while clicking keeps its answer back long enough to see the progress view, and releasing it lets
 * the row reach its final section. The last test skips the activity and rebinds one view holder by
 * hand, as recycling would.
 */
package it.quanolio.emplateshop.viper.main.approval.list

import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.Campaign
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.viper.main.MainActivity
import it.quanolio.emplateshop.viper.main.approval.detail.ApprovalDetailActivity
import it.quanolio.emplateshop.viper.main.approval.list.listadapter.ApprovalClickListener
import it.quanolio.emplateshop.viper.main.approval.list.listadapter.ApprovalListAdapter
import it.quanolio.emplateshop.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ApprovalListTest {
    /**
     * The rule provides the stub server for each test, and its server object is also the lock that
     * the approve and delete tests hold to delay the answer.
     */
    @get:Rule val stub = StubServerRule()
    /**
     * Assigned only by openList, so a test that reads it without calling openList throws
     * UninitializedPropertyAccessException. The detail test uses it to move the same activity
     * instance through its lifecycle.
     */
    private lateinit var controller: ActivityController<ApprovalListActivity>

    @Before
    fun setUp() {
        signIn() // shop 101 "Forno Nord": campaign 13 awaits approval
    }

    // the intent CampaignsRouting.goToCampaignApproval builds
    private fun openList(): ApprovalListActivity {
        // No extras are added here, so the activity starts from its class alone.
        val intent = Intent(RuntimeEnvironment.getApplication(), ApprovalListActivity::class.java)
        // setup() takes the activity through create, start and resume, so the screen is resumed
        // when the wait below begins.
        controller = Robolectric.buildActivity(ApprovalListActivity::class.java, intent).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Rows come only after the server answers, so the wait needs both the list shown and a
        // child laid out. row() below reads child 0 and relies on this.
        waitFor { list.visibility == View.VISIBLE && list.childCount > 0 }
        return activity
    }

    /**
     * Only the first laid-out child is read, and each screen test here works on a single listed
     * campaign, as the item count check in the first test confirms.
     */
    private fun ApprovalListActivity.row(): View = findViewById<RecyclerView>(R.id.list).getChildAt(0)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Reads the stub server's current campaigns directly, apart from what the activity displays,
     * so the asserts check what the server stored.
     */
    private fun serverCampaigns(): List<Campaign> = Api.getQuanolioShopApi().getCampaigns().blockingGet()

    @Test
    fun listShowsUnapprovedCampaignAndApproveMarksItApproved() {
        val activity = openList()
        val row = activity.row()
        // Exactly one item: the campaign awaiting approval is the only one listed.
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
        assertEquals("Bread basket promo", row.text(R.id.name))
        assertEquals("9.00", row.text(R.id.price))
        assertEquals("10.60", row.text(R.id.before))
        // The texts are compared as exact strings, so any change in decimal places or in the
        // percent sign fails this test.
        assertEquals("15%", row.text(R.id.discount))
        assertTrue(row.shown(R.id.date_container) && row.shown(R.id.button_view))

        synchronized(stub.server) { // hold the server's answer to see the progress
            row.findViewById<View>(R.id.button_approve).performClick()
            // The row is looked up afresh on each poll so that a rebound or replaced view is still
            // found. The wait has to succeed while the lock is held, because the answer arrives
            // once the lock is released.
            waitFor { activity.row().shown(R.id.progress_approve) }
        }
        // After the lock is released, the server's answer comes through and the row switches to
        // its approved section.
        waitFor { activity.row().shown(R.id.section_approved) }
        // The delete and approve buttons are hidden once the campaign is approved.
        assertFalse(activity.row().shown(R.id.delete_approve_section))
        // single throws unless exactly one campaign has id 13, and the server must now report that
        // campaign approved.
        assertTrue(serverCampaigns().single { it.id == 13 }.approved)
    }

    @Test
    fun deleteAsksFirstThenDeletesTheCampaign() {
        val activity = openList()
        activity.row().findViewById<View>(R.id.button_delete).performClick()
        // The click has to open an AlertDialog at once, because the latest dialog is read right
        // after it. The cast fails on any other dialog type.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirmation message must name the campaign.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Bread basket promo"))
        // The negative button cancels, so the row keeps its buttons and the campaign stays on the
        // server.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Runs the main looper's pending work so the dismissal and any rebinding are done before
        // the row is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(activity.row().shown(R.id.delete_approve_section))
        assertTrue(serverCampaigns().any { it.id == 13 })

        // A second click opens a fresh dialog, which is fetched again as the latest one.
        activity.row().findViewById<View>(R.id.button_delete).performClick()
        synchronized(stub.server) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Confirming inside the lock lets the deleting progress show before the server
            // answers.
            waitFor { activity.row().shown(R.id.progress_delete) }
        }
        // After release the row shows its deleted section and the campaign is gone from the
        // server.
        waitFor { activity.row().shown(R.id.section_deleted) }
        assertFalse(serverCampaigns().any { it.id == 13 })
    }

    @Test
    fun viewOpensTheDetailAndOnReturnTheListIsFetchedAgain() {
        val activity = openList()
        // The view button starts the detail screen, and nextStartedActivity removes that intent
        // from the shadow's queue.
        activity.row().findViewById<View>(R.id.button_view).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ApprovalDetailActivity::class.java.name, next.component!!.className)
        // The campaign is passed as a Parcelable extra under the CAMPAIGN key name and must keep
        // its id.
        assertEquals(13, next.getParcelableExtra<Campaign>(IntentKeys.CAMPAIGN.name)!!.id)

        // Pausing and stopping puts the list in the background, as it is while the detail is open.
        controller.pause().stop()
        Api.getQuanolioShopApi().deleteCampaign(13).blockingGet() // as the detail's delete does
        // Returning through resume must fetch the list again. With its only campaign deleted, the
        // empty text appears and the list is hidden.
        controller.restart().start().resume()
        waitFor { activity.findViewById<View>(R.id.empty_text).visibility == View.VISIBLE }
        // The list is GONE, not merely INVISIBLE.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.list).visibility)
    }

    @Test
    fun anEndedSessionLogsOutToTheStartScreen() {
        Api.getQuanolioApi().logout().blockingGet() // the server forgets the session: 401
        val intent = Intent(RuntimeEnvironment.getApplication(), ApprovalListActivity::class.java)
        // openList is not used here because its wait for rows would never be met once the session
        // has ended.
        Robolectric.buildActivity(ApprovalListActivity::class.java, intent).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity below still
        // returns it.
        waitFor { app.peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        // Besides opening the start screen, the ended session clears the stored session.
        assertNull(Auth.getSession())
    }

    @Test
    fun failedApproveShowsErrorAndOffersTheButtonsAgain() {
        val activity = openList()
        Api.getQuanolioShopApi().deleteCampaign(13).blockingGet() // gone meanwhile: PUT answers 404
        activity.row().findViewById<View>(R.id.button_approve).performClick()
        // Polls until a Snackbar's text view can be found among the activity's views.
        waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals(activity.getString(R.string.error_unknown),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        // After the failure the row goes back to its approve label with the progress hidden, so
        // its buttons can be used again.
        waitFor { activity.row().shown(R.id.text_approve) }
        assertFalse(activity.row().shown(R.id.progress_approve))
    }

    @Test
    fun aRecycledRowWhileDeletingOrApprovingActsOnItsOwnCampaign() {
        // Each listener call is recorded as "<action> <id>", so the final check covers both which
        // callback ran and for which campaign.
        val calls = mutableListOf<String>()
        // The adapter is built directly, with two campaigns and no activity, and only the approve
        // and decline callbacks are recorded.
        val adapter = ApprovalListAdapter(listOf(Campaign(id = 1), Campaign(id = 2)), object : ApprovalClickListener {
            override fun onApprove(campaign: Campaign) { calls += "approve ${campaign.id}" }
            override fun onDecline(campaign: Campaign) { calls += "decline ${campaign.id}" }
            override fun onViewCampaign(campaign: Campaign) {}
        })
        // The parent uses AppTheme so the row layout inflates with the app's theme attributes. 0
        // is the view type passed.
        val holder = adapter.onCreateViewHolder(FrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 0)
        // Using one holder for both positions mimics a recycled view.
        adapter.onBindViewHolder(holder, 0) // the view first shows campaign 1
        // Campaign 2 is marked as deleting while the holder still shows campaign 1, and a new
        // Campaign instance with the same id is passed.
        adapter.showDeleting(Campaign(id = 2))
        adapter.onBindViewHolder(holder, 1)
        // Clicking approve after rebinding to campaign 2 must report campaign 2, not the campaign
        // bound earlier.
        holder.itemView.findViewById<View>(R.id.button_approve).performClick()
        adapter.onBindViewHolder(holder, 0)
        // The same sequence is repeated with the approving state, then the delete button is
        // clicked, which the listener reports as decline.
        adapter.showApproving(Campaign(id = 2))
        adapter.onBindViewHolder(holder, 1)
        holder.itemView.findViewById<View>(R.id.button_delete).performClick()
        // Exactly these two calls must be recorded, in this order.
        assertEquals(listOf("approve 2", "decline 2"), calls)
    }
}
