/*
 * Checks ReservationDetailsActivity: the messages, the attached post, the guest info and the reply
 * buttons; the prefilled reply dialog, whose Send button is enabled only while there is text, and
 * the reload after sending; the fixed text of a closed conversation; the return to MainActivity
 * when the session is rejected. It also checks that a recycled row of
 * ReservationMsgListItemAdapter sets its side and attachment afresh on each bind. Each test signs
 * in as shop 0 and opens a conversation through open, which passes the conversation id and guest
 * name as intent extras. The bottom bar's labels, read by bottom, follow the conversation's state.
 */
package it.quanolio.emplateshop.viper.main.reservation.details

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.api.models.Post
import it.quanolio.emplateshop.data.api.models.ReservationDetails
import it.quanolio.emplateshop.data.api.models.Urls
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.viper.QuanolioShopApp
import it.quanolio.emplateshop.viper.main.MainActivity
import it.quanolio.emplateshop.viper.main.reservation.QuanolioWebActivity
import it.quanolio.emplateshop.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    @get:Rule val stub = StubServerRule()

    @Before
    fun setUp() {
        signIn(shopIndex = 0)
    }

    /**
     * open returns the controller rather than the activity, so a test can keep it; setup runs
     * create, start and resume.
     */
    private fun open(id: Int, guest: String) = Robolectric.buildActivity(ReservationDetailsActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ReservationDetailsActivity::class.java)
            .putExtra(IntentKeys.CONVERSATION_ID.name, id).putExtra(IntentKeys.CONVERSATION_GUEST_NAME.name, guest)).setup()

    /**
     * Only message rows the list has attached are returned.
     */
    private fun messages(a: Activity): List<View> = a.findViewById<RecyclerView>(R.id.rv_single_conversation_list)
        .let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * Every child of the bottom bar is cast to TextView, so any other child fails the test.
     */
    private fun bottom(a: Activity): List<String> = a.findViewById<LinearLayout>(R.id.ll_bottom_buttons)
        .let { bar -> (0 until bar.childCount).map { (bar.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun conversationShowsMessagesAttachmentGuestInfoAndReplyButtons() {
        val a = open(1, "Anna Rossi").get()
        waitFor { messages(a).isNotEmpty() }
        assertEquals("Anna Rossi", a.supportActionBar!!.title)
        val msg = messages(a).single()
        assertEquals("Hi! Can I reserve 4 large croissants for tomorrow morning?", msg.findViewById<TextView>(R.id.conversation_msg_tv).text.toString())
        // An open reservation offers the two answers plus a free message.
        assertEquals(listOf("Item available", "Not available", "Write a message"), bottom(a))

        // the attached post opens in the web page screen
        msg.findViewById<View>(R.id.conversation_msg_post_layout).performClick()
        val web = shadowOf(a).nextStartedActivity
        assertEquals(QuanolioWebActivity::class.java.name, web.component!!.className)
        // The post's URL must end in its id, and the screen title must be the post title shown on
        // the message.
        assertTrue(web.getStringExtra(IntentKeys.WEB_ACTIVITY_URL_TAG.name)!!.endsWith("/posts/10"))
        assertEquals(msg.findViewById<TextView>(R.id.conversation_msg_post_title).text.toString(),
            web.getStringExtra(IntentKeys.WEB_ACTIVITY_TITLE_RES_TAG.name))

        // guest info with a call button
        a.findViewById<View>(R.id.tolb_shop_info_logo).performClick()
        val info = ShadowDialog.getLatestDialog()
        assertEquals("Anna Rossi", info.findViewById<TextView>(R.id.guest_name_iv).text.toString())
        info.findViewById<View>(R.id.guest_info_call_btn).performClick()
        val dial = shadowOf(a).nextStartedActivity
        // ACTION_DIAL only fills in the number in the dialer; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.fromParts("tel", "+39 333 1234567", null), dial.data)
        info.findViewById<View>(R.id.guest_info_close_btn).performClick()
        assertFalse(info.isShowing)
    }

    @Test
    fun replyDialogIsPrefilledSendsOnlyTextAndReloadsTheConversation() {
        val controller = open(1, "Anna Rossi")
        val a = controller.get()
        waitFor { bottom(a).isNotEmpty() }
        (a.findViewById<LinearLayout>(R.id.ll_bottom_buttons).getChildAt(0) as Button).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Tell Anna the item is available", dialog.findViewById<TextView>(R.id.title_write_msg_dialog).text.toString())
        val input = dialog.findViewById<EditText>(R.id.input_des_write_msg_dialog)
        val send = dialog.findViewById<Button>(R.id.right_des_write_msg_dialog_button)
        assertTrue(input.text.startsWith("Good news!"))
        // The prefilled text makes Send enabled at once, and clearing the text disables it again.
        assertTrue(send.isEnabled)
        input.setText("")
        assertFalse(send.isEnabled)
        input.setText("Ready tomorrow at 8")
        assertTrue(send.isEnabled)
        send.performClick()
        // Sending closes the dialog without waiting for the server.
        assertFalse(dialog.isShowing)

        // the server moved it to ready for pickup; the screen reloads with the pickup actions
        waitFor { bottom(a).size == 4 }
        assertEquals(listOf("Picked up", "Not picked up", "Decline", "Write a message"), bottom(a))
        // The typed text is sent as it is and shows up as the last message after the reload.
        assertEquals("Ready tomorrow at 8", messages(a).last().findViewById<TextView>(R.id.conversation_msg_tv).text.toString())

        // a free message starts empty, so Send starts disabled; Cancel just closes
        (a.findViewById<LinearLayout>(R.id.ll_bottom_buttons).getChildAt(3) as Button).performClick()
        val free = ShadowDialog.getLatestDialog()
        assertEquals("Message to Anna", free.findViewById<TextView>(R.id.title_write_msg_dialog).text.toString())
        assertEquals("", free.findViewById<EditText>(R.id.input_des_write_msg_dialog).text.toString())
        assertFalse(free.findViewById<Button>(R.id.right_des_write_msg_dialog_button).isEnabled)
        free.findViewById<Button>(R.id.left_des_write_msg_dialog_button).performClick()
        assertFalse(free.isShowing)
        a.finish()
        // After a reply has been sent, the screen finishes with RESULT_OK, which the reservations
        // list takes as its cue to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun closedConversationShowsItsFixedTextAndA401SendsTheUserToLogin() {
        val a = open(6, "Paolo Ricci").get()
        waitFor { bottom(a).isNotEmpty() }
        // A closed conversation shows a single fixed text instead of buttons.
        assertEquals(listOf("Paolo picked up the item \uD83C\uDF89"), bottom(a))

        // The session is replaced with a value the server rejects, and the HTTP client is rebuilt
        // before the next screen opens.
        QuanolioShopApp.sharedPrefs.edit().putString(PrefKeys.SESSION.name, "expired").commit()
        Api.rebuildHttpClient()
        open(1, "Anna Rossi")
        // The start is recorded on the application rather than on an activity, so the
        // application's shadow is polled.
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The rejected session is cleared from Auth.
        assertNull(Auth.getSession())
    }

    @Test
    fun aRecycledMessageRowTakesItsOwnSideAndAttachment() {
        // The holder is created and bound directly, with no RecyclerView around it.
        val holder = ReservationMsgListItemAdapter().onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        val row = holder.itemView
        val bubble = { row.findViewById<View>(R.id.conversation_msg_content_layout).layoutParams as ConstraintLayout.LayoutParams }
        val image = row.findViewById<ImageView>(R.id.conversation_msg_post_image)
        val post = Post("Croissants", null, Media(1, "image", Urls("file:///missing.jpg"), 10, 10))
        // The guest message without a post is bound first, so the next bind shows what a recycled
        // row has to reset.
        holder.bind(ReservationDetails.Message("Hi", Date(), null, "Guest"))
        holder.bind(ReservationDetails.Message("Ready", Date(), post, "Shop"))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.conversation_msg_post_layout).visibility)
        // startToStart being unset shows the shop message's bubble is no longer pinned to the
        // start side.
        assertEquals(ConstraintLayout.LayoutParams.UNSET, bubble().startToStart)
        assertNotNull(image.drawable) // the placeholder

        // A guest message whose post has no thumbnail must unset endToEnd and clear the image
        // rather than keep the shop message's state.
        holder.bind(ReservationDetails.Message("Thanks", Date(), post.copy(thumbnail = null), "Guest"))
        assertEquals(ConstraintLayout.LayoutParams.UNSET, bubble().endToEnd)
        assertNull(image.drawable)
    }
}
