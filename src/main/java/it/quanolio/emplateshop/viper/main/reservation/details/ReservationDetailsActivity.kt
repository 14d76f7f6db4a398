/*
 * Shows one reservation's conversation and relays what the user does on it. On create it reads the
 * conversation id from the launching intent, either as an int extra or as a push-notification
 * string extra, and sends it out on onCreate; each later onStart sends it again if one was found.
 * The bind*, show* and hide* methods fill the views, and taps come back out as items on the
 * PublishSubject fields. A local broadcast receiver is registered in onCreate and unregistered in
 * onDestroy. It turns pushed conversation ids into onLoadWhenPushNotificationReceived items.
 * stateChanged decides whether finish reports RESULT_OK to the caller.
 */
package it.quanolio.emplateshop.viper.main.reservation.details

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mateuszkoslacz.moviper.base.view.activity.autoinject.passive.ViperAiPassiveActivity
import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.PushNotificationKeys
import it.quanolio.emplateshop.data.api.toUiFriendlyError
import it.quanolio.emplateshop.data.api.models.Post
import it.quanolio.emplateshop.data.api.models.ReservationDetails
import it.quanolio.emplateshop.data.local.WriteMessageDialogClicked
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible
import it.quanolio.emplateshop.viper.common.event.UiEvent
import it.quanolio.emplateshop.viper.common.event.analytics.EventLogEvents
import it.quanolio.emplateshop.viper.main.reservation.ConversationLocalBroadcastManager
import it.quanolio.emplateshop.viper.main.reservation.list.MessageAction
import it.quanolio.emplateshop.viper.widgets.QuanolioButton

import org.jetbrains.anko.alert

class ReservationDetailsActivity : ViperAiPassiveActivity<ReservationDetailsContract.View>(), ReservationDetailsContract.View {
    
    override fun getLayoutId(): Int {
        return R.layout.activity_reservation_details
    }

    /**
     * Holds the most recent guest info dialog so its close button can dismiss it; each
     * showShopInfoDialog call replaces it.
     */
    private var alertDialog: AlertDialog? = null
    private var conversationLocalBroadcastManager: ConversationLocalBroadcastManager? = null
    /**
     * Set through the contract; when true, finish sets RESULT_OK with an empty Intent before
     * closing.
     */
    override var stateChanged: Boolean = false

    /**
     * PublishSubjects deliver only to observers subscribed at the moment of onNext, so an item
     * emitted before anyone subscribes is lost.
     */
    override val uiEvents: PublishSubject<UiEvent> = PublishSubject.create()
    override val onCreate: PublishSubject<Int> = PublishSubject.create()
    override val onStart: PublishSubject<Int> = PublishSubject.create()
    override val onShopInfoIconClicked: PublishSubject<Activity> = PublishSubject.create()
    override val callIconClicked: PublishSubject<String> = PublishSubject.create()
    override val onShowWriteMessageDialog: PublishSubject<WriteMessageDialogClicked> = PublishSubject.create()
    override val openPostAttachmentClicked: PublishSubject<Post> = PublishSubject.create()
    override val onLoadWhenPushNotificationReceived: PublishSubject<Int> = PublishSubject.create()

    /**
     * -1 means neither intent extra was present; onStart emits nothing in that case, although
     * onCreate still emits -1.
     */
    private var conversationId: Int = -1
    

    /**
     * Scrolls the bar fully right 350 ms after the call, then back fully left 700 ms after that,
     * so the motion ends about 1050 ms after the call.
     */
    override fun animateAnswersBar() {
        val scrollDuration = 350L
        // Scroll the answers bar to the right end, then back to the left
        findViewById<HorizontalScrollView>(R.id.hs_single_conversation_bottom).postDelayed({
            findViewById<HorizontalScrollView>(R.id.hs_single_conversation_bottom).fullScroll(View.FOCUS_RIGHT)
            findViewById<HorizontalScrollView>(R.id.hs_single_conversation_bottom).postDelayed({
                findViewById<HorizontalScrollView>(R.id.hs_single_conversation_bottom).fullScroll(View.FOCUS_LEFT)
            }, scrollDuration * 2)
        }, scrollDuration)
    }

    /**
     * Replaces whatever is in the bottom bar with one centred, bold, 13sp label: the string
     * resource formatted with guestName, then a space and the emoji.
     */
    override fun bindBottomMsgToView(msgResourceId: Int, guestName: String, emoji: String) {

        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER

        val singleConversationFrontMessageText = TextView(this).apply {
            text = "${getString(msgResourceId, guestName)} $emoji"
            setTypeface(typeface, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            layoutParams = lp
            gravity = Gravity.CENTER
            setTextColor(resources.getColor(R.color.colorPrimary))
        }

        // Swaps the bar's params for FrameLayout params with wrap-content width, keeping the
        // current height, so the label centres. Nothing here restores the old width, so reply
        // buttons added later still sit in a wrap-content bar.
        findViewById<LinearLayout>(R.id.ll_bottom_buttons).layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            findViewById<LinearLayout>(R.id.ll_bottom_buttons).layoutParams.height
        ).apply {
            gravity = Gravity.CENTER
        }

        findViewById<LinearLayout>(R.id.ll_bottom_buttons).removeAllViews()
        findViewById<LinearLayout>(R.id.ll_bottom_buttons).addView(singleConversationFrontMessageText)

    }

    /**
     * Inflating with a null root drops the XML root's layout params, so new ones are set on each
     * button below; the lint warning for this is suppressed.
     */
    @SuppressLint("InflateParams")
    override fun bindBottomReplayButtonsToView(actions: List<MessageAction>) {


        findViewById<LinearLayout>(R.id.ll_bottom_buttons).removeAllViews()

        // Adds one button per action, in list order, after clearing the bar. Only the first button
        // has no margins; each later one gets 16 raw pixels left and right, since setMargins takes
        // pixels, not dp.
        actions.forEachIndexed { index, messageAction ->
            val button = layoutInflater.inflate(R.layout.single_conversation_button, null) as Button

            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                weight = 0.5f
                if (index > 0) {
                    setMargins(16, 0, 16, 0)
                }
            }

            button.layoutParams = layoutParams
            button.text = getString(messageAction.buttonTitle)
            findViewById<LinearLayout>(R.id.ll_bottom_buttons).addView(button)

            // Emits the activity together with the tapped action, so the receiver has both a
            // context and the action the dialog is for.
            button.setOnClickListener { this.onShowWriteMessageDialog.onNext(WriteMessageDialogClicked(this, messageAction)) }

        }
    }

    /**
     * Builds a new adapter on every call, replacing the previous list entirely instead of
     * appending to it.
     */
    override fun bindConversationMsgToView(conversationsMessagesModelList: List<ReservationDetails.Message>) {

        val adapter = ReservationMsgListItemAdapter()
        adapter.setConversationMsgModel(conversationsMessagesModelList)

        adapter.setOnAttachmentItemClickedListener(object :
            ReservationMsgListItemAdapter.OnAttachmentItemClicked {
            override fun onAttachmentItemClicked(post: Post?) {
                // Taps on an attachment with a null post are dropped.
                post?.let { openPostAttachmentClicked.onNext(it) }
            }
        })

        findViewById<RecyclerView>(R.id.rv_single_conversation_list).apply {
            visibility = View.VISIBLE
            // use a linear layout manager
            layoutManager = LinearLayoutManager(this@ReservationDetailsActivity, LinearLayoutManager.VERTICAL, false)
                .apply {
                    // stackFromEnd anchors short lists to the bottom, and the scroll below jumps
                    // to the newest message. For 5 messages it scrolls to position 4.
                    this.stackFromEnd = true
                }
            itemAnimator = DefaultItemAnimator()
            this.adapter = adapter
        }

        findViewById<RecyclerView>(R.id.rv_single_conversation_list).scrollToPosition(
            conversationsMessagesModelList.size - 1
        )

    }

    override fun bindGuestNameToView(guestName: String) {
        supportActionBar?.title = guestName
    }

    override fun createPresenter(): ViperPresenter<ReservationDetailsContract.View> {
        return ReservationDetailsPresenter()
    }

    /**
     * Sets the result before super.finish, because a result set afterwards would not reach the
     * caller.
     */
    override fun finish() {
        if (stateChanged)
            setResult(Activity.RESULT_OK, Intent())

        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)

        // Yields "" when extras exist but lack the key, and null when the intent has no extras at
        // all, so the title is set only in the first case.
        val guestName = intent.extras?.getString(IntentKeys.CONVERSATION_GUEST_NAME.name, "")


        setSupportActionBar(findViewById(R.id.tolb_single_conversation))

        if (guestName != null) { bindGuestNameToView(guestName) }

        // The int CONVERSATION_ID extra takes priority. Otherwise the push extra is parsed from a
        // string, so "42" becomes 42, and a non-numeric value throws NumberFormatException.
        if (intent != null && intent.hasExtra(IntentKeys.CONVERSATION_ID.name))
            conversationId = intent.extras?.getInt(IntentKeys.CONVERSATION_ID.name, -1) ?: -1
        else if (intent != null && intent.hasExtra(PushNotificationKeys.EXTRA_PUSHED_CONVERSATION_ID.value))
            conversationId = intent.getStringExtra(PushNotificationKeys.EXTRA_PUSHED_CONVERSATION_ID.value)!!.toInt()

        onCreate.onNext(conversationId)

        // Parses pushed ids the same way as onCreate. Broadcasts without the extra are ignored.
        conversationLocalBroadcastManager = object :
            ConversationLocalBroadcastManager() {
            override fun onMessageReceive(context: Context, intent: Intent) {
                if (intent.hasExtra(PushNotificationKeys.EXTRA_PUSHED_CONVERSATION_ID.value))
                    onLoadWhenPushNotificationReceived.onNext(
                        intent.getStringExtra(PushNotificationKeys.EXTRA_PUSHED_CONVERSATION_ID.value)!!
                            .toInt()
                    )
            }
        }

        // Registration here is paired with the unregister call in onDestroy, so the receiver lives
        // as long as the activity.
        conversationLocalBroadcastManager?.registerLocalBroadcastManager(context)

        // The !! relies on setSupportActionBar above having installed the toolbar.
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        findViewById<ImageView>(R.id.tolb_shop_info_logo).setOnClickListener {
            onShopInfoIconClicked.onNext(this)
        }

        // Screen tracking starts here and stops in onDestroy, where the stop event carries
        // conversationId.
        uiEvents.onNext(EventLogEvents.StartScreenTrackEvent)
    }

    override fun onDestroy() {
        conversationLocalBroadcastManager?.unregisterLocalBroadcastManager(context)
        uiEvents.onNext(ReservationDetailsEvents.StopScreenTrackEvent(conversationId))
        super.onDestroy()
    }

    /**
     * Runs on every return to the foreground, so the conversation can be reloaded after the user
     * comes back.
     */
    override fun onStart() {
        super.onStart()
        if (conversationId != -1)
            onStart.onNext(conversationId)
    }

    override fun showLoading() {
        findViewById<ProgressBar>(R.id.reservation_details_progressbar).visible()
    }

    override fun hideLoading() {
        findViewById<ProgressBar>(R.id.reservation_details_progressbar).gone()
    }

    /**
     * Hides the progress bar before showing the alert, so a failed load does not leave the spinner
     * running behind it.
     */
    override fun showLoadingError(error: Throwable) {

        hideLoading()
        alert(error.toUiFriendlyError(context).localizedMessage).show()

    }

    /**
     * Shows the overlay that sits over the bottom buttons while a message is being sent.
     */
    override fun showSending() {
        findViewById<LinearLayout>(R.id.ll_bottom_buttons_loading_overlay).visible()
    }

    override fun hideSending() {
        findViewById<LinearLayout>(R.id.ll_bottom_buttons_loading_overlay).gone()
    }

    /**
     * Builds a new dialog on every call. When guestPhone is null or empty the call button gets no
     * listener, so tapping it does nothing.
     */
    override fun showShopInfoDialog(guestName: String?, guestPhone: String?) {
        val builder = AlertDialog.Builder(this)
        val dialog = layoutInflater.inflate(R.layout.dialog_guest_info, null)
        builder.setView(dialog)

        val callBtn: QuanolioButton = dialog.findViewById(R.id.guest_info_call_btn)
        callBtn.setIconResource(R.drawable.reservations_consumer_call)

        if (guestPhone != null && guestPhone.isNotEmpty())
            callBtn.setOnClickListener { callIconClicked.onNext(guestPhone) }

        val closeButton: ImageView = dialog.findViewById(R.id.guest_info_close_btn)

        closeButton.setOnClickListener {
            if (alertDialog != null)
                alertDialog!!.dismiss()
        }

        closeButton.isEnabled = true

        val guestNameTv: TextView = dialog.findViewById(R.id.guest_name_iv)
        // A null guestName leaves the label empty.
        guestNameTv.text = guestName

        alertDialog = builder.create()
        alertDialog?.show()
    }

}
