/*
 * Feeds a RecyclerView with reservation rows for one reservation tab, or with a single placeholder
 * row when the list is empty. getItemCount and getItemViewType both depend only on whether the
 * list is empty, so onCreateViewHolder builds either ReservationViewHolder or EmptyViewHolder, and
 * onBindViewHolder hands each row its reservation or the tab type. Clicks flow from each bound row
 * into clickSubject, and the secondary constructor relays them, paired with a fragment, to an
 * outside subject. onDetachedFromRecyclerView completes the subject and drops that relay. setItems
 * replaces the list and refreshes showEmptyLayout, which decides whether the placeholder row shows
 * anything.
 */
package it.quanolio.emplateshop.viper.main.reservation.list

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.RxView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.api.models.Reservation
import it.quanolio.emplateshop.data.local.ReservationClick
import it.quanolio.emplateshop.util.Image
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible
import it.quanolio.emplateshop.viper.QuanolioShopApp

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_empty_item.view.*
import kotlinx.android.synthetic.main.reservation_list_item.view.*

import java.util.concurrent.TimeUnit

/**
 * The primary constructor takes the list, the tab it belongs to and the starting value of
 * showEmptyLayout. Built this way, clicks reach clickSubject with no subscriber, and a
 * PublishSubject with no subscriber drops them.
 */
class ReservationRecyclerViewAdapter(
    private var reservations: List<Reservation>,
    private val tabType: ReservationTabType,
    private var showEmptyLayout: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each bound row's click stream feeds this subject, which emits the reservation bound to the
     * clicked row.
     */
    private val clickSubject = PublishSubject.create<Reservation>()
    /**
     * Holds the subscription made by the secondary constructor; it is null when only the primary
     * constructor ran.
     */
    private var disposable: Disposable? = null

    /**
     * View type codes returned by getItemViewType: 1 for the placeholder row and 0 for a
     * reservation row.
     */
    private companion object {
        private const val TYPE_EMPTY_CAMPAIGN = 1
        private const val TYPE_ANSWERED_CAMPAIGN = 0
    }

    /**
     * Besides setting up the list, this forwards every reservation emitted by clickSubject to
     * reservationClick as a ReservationClick that carries the given fragment.
     */
    constructor(
        reservations: List<Reservation>,
        tabType: ReservationTabType,
        showEmptyLayout: Boolean,
        reservationClick: PublishSubject<ReservationClick>,
        fragment: Fragment
    ) : this(reservations, tabType, showEmptyLayout) {
        this.disposable =
            this.clickSubject.subscribe { conversation ->
                reservationClick.onNext(
                    ReservationClick(
                        conversation,
                        fragment
                    )
                )
            }
    }

    /**
     * Called from setItems, so the placeholder row shows its content exactly when the new list is
     * empty.
     */
    private fun updateEmptyLayout() {
        showEmptyLayout = reservations.isNullOrEmpty()
    }

    /**
     * An empty list still yields one item, the placeholder row. For example, 0 reservations give 1
     * item and 3 give 3.
     */
    override fun getItemCount(): Int {
        return if (reservations.isEmpty()) 1 else reservations.size
    }

    /**
     * The type ignores position. With any reservation at all, every row is a reservation row;
     * otherwise the single row is the placeholder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (reservations.isEmpty()) {
            TYPE_EMPTY_CAMPAIGN
        } else {
            TYPE_ANSWERED_CAMPAIGN
        }
    }

    /**
     * Reads the current list rather than showEmptyLayout, so it is also true right after
     * removeItems.
     */
    val isReservationListEmpty: Boolean
        get() = reservations.isNullOrEmpty()

    /**
     * Dispatches on the holder's class. Position indexes reservations only for reservation rows,
     * because the placeholder row exists only when the list is empty.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ReservationViewHolder) {
            holder.bind(reservations[position])
        } else if (holder is EmptyViewHolder) {
            holder.bind(tabType)
        }
    }

    /**
     * Only the two codes from getItemViewType are expected here; any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ANSWERED_CAMPAIGN -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.reservation_list_item, parent, false)
                ReservationViewHolder(view)
            }
            TYPE_EMPTY_CAMPAIGN -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.fragment_empty_item, parent, false)
                EmptyViewHolder(view)
            }
            else -> throw RuntimeException("View type should be either TYPE_EMPTY or TYPE_CAMPAIGN")
        }
    }

    /**
     * Ends the click stream and the relay to the outside subject. After this, clickSubject emits
     * nothing further.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        clickSubject.onComplete()
        disposable?.dispose()
    }

    /**
     * Empties the list, so the next layout shows the placeholder row. It leaves showEmptyLayout as
     * it was, so that row shows its content only if the flag was already true.
     */
    fun removeItems() {
        reservations = emptyList()
        notifyDataSetChanged()
    }

    /** Set new reservations */
    fun setItems(reservations: List<Reservation>) {
        this.reservations = reservations
        // Must run before notifyDataSetChanged, so that EmptyViewHolder.bind reads the updated
        // flag during the rebind.
        updateEmptyLayout()
        notifyDataSetChanged()
    }

    /**
     * Binds one reservation row: it sets up click emission, loads the thumbnail with a
     * tap-to-retry on failure, sets the deadline text on the WAITING tab and picks a status line
     * from the reservation's state.
     */
    inner class ReservationViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        // The image's own size and constraints, as a failed load in an earlier bind shrinks it.
        private val imageLayoutParams =
            ConstraintLayout.LayoutParams(containerView.conversation_post_image.layoutParams as ConstraintLayout.LayoutParams)

        /**
         * Colours and words the pickup deadline from the whole hours left, truncated. For example,
         * 5h59m left gives 5 and red, 6h gives orange, and 30h gives green with the hour-count
         * text. A past deadline has a negative difference, so it shows red.
         */
        private fun deadlineString(future: Long, now: Long) {
            val diff = future - now
            val hours = TimeUnit.MILLISECONDS.toHours(diff).toInt()
            if (hours < 6) {
                containerView.conversation_hours_status_tv.setTextColor(
                    ResourcesCompat.getColor(
                        containerView.context?.resources!!,
                        R.color.text_red,
                        null
                    )
                )
            } else if (hours < 24) {
                containerView.conversation_hours_status_tv.setTextColor(
                    ResourcesCompat.getColor(containerView.context?.resources!!, R.color.orange, null)
                )
            } else if (hours >= 24) {
                containerView.conversation_hours_status_tv.setTextColor(
                    ResourcesCompat.getColor(containerView.context?.resources!!, R.color.green, null)
                )
            }
            // Expiry is tested on the raw milliseconds, not on hours. Thirty minutes overdue
            // truncates to 0 hours but still reads expired, while 90 minutes left gives 1 and
            // one_hour_left, and 30 minutes left gives 0 and less_than_one_hour_left.
            containerView.conversation_hours_status_tv.text = if (diff < 0) {
                containerView.context?.getString(R.string.reservation_expired)
            } else {
                when (hours) {
                    0 -> containerView.context?.getString(R.string.less_than_one_hour_left)
                    1 -> containerView.context?.getString(R.string.one_hour_left)
                    else -> containerView.context?.getString(R.string.x_hours_left, hours)
                }
            }
        }

        fun bind(reservation: Reservation) {
            // Every click on the row layout emits this bind's reservation into clickSubject.
            RxView.clicks(containerView.conversation_list_item_layout)
                .map { reservation }
                .subscribe(clickSubject)

            // A recycled row gets back the image's size and loses the retry of an earlier failed
            // load.
            containerView.conversation_post_image.layoutParams = ConstraintLayout.LayoutParams(imageLayoutParams)
            // Dropping the listener alone does not clear clickability, because
            // setOnClickListener(null) leaves isClickable as it was, so it is turned off
            // explicitly.
            containerView.cl_image_conversation.setOnClickListener(null)
            containerView.cl_image_conversation.isClickable = false

            val media = reservation.thumbnail
            // Without a thumbnail the image view is cleared of what a previous bind loaded into it.
            if (media != null && containerView.context != null) {
                loadPicture(containerView.context, media)
            } else {
                // Cancels any load still running for this image view, so a late result from an
                // earlier bind cannot land on this row.
                Picasso.with(containerView.context).cancelRequest(containerView.conversation_post_image)
                containerView.conversation_post_image.setImageDrawable(null)
            }
            containerView.conversation_post_tv.text = reservation.post_name

            // Only the WAITING tab shows deadline text; OPEN and RESOLVED hide the text view.
            when (tabType) {
                ReservationTabType.OPEN -> containerView.conversation_hours_status_tv.gone()
                ReservationTabType.WAITING -> {
                    // Only ready-for-pickup items with a deadline set the deadline text. Other
                    // waiting items get an empty one.
                    if (reservation.state == ReservationState.READY_FOR_PICKUP.state &&
                        reservation.pickup_deadline != null
                    ) {
                        // The !! is backed by the null check in the condition just above.
                        deadlineString(reservation.pickup_deadline!!.time, System.currentTimeMillis())
                    } else {
                        containerView.conversation_hours_status_tv.text = ""
                    }
                }
                ReservationTabType.RESOLVED -> containerView.conversation_hours_status_tv.gone()
            }

            // Compares reservation.state with each enum's state value. Both waiting-for-shop
            // states share one message, and SHOP_DECLINED and UNKNOWN use messages without the
            // guest name.
            when (reservation.state) {
                ReservationState.WAITING_FOR_SHOP.state, ReservationState.READY_FOR_PICKUP_WAITING_FOR_SHOP.state -> {
                    containerView.conversation_status_tv.text =
                        containerView.context?.getString(
                            R.string.con_state_waiting_for_shop,
                            reservation.guest_name
                        )
                }
                ReservationState.WAITING_FOR_GUEST.state -> {
                    containerView.conversation_status_tv.text =
                        containerView.context?.getString(
                            R.string.con_state_waiting_for_guest,
                            reservation.guest_name

                        )
                }
                ReservationState.READY_FOR_PICKUP.state -> {
                    containerView.conversation_status_tv.text =
                        containerView.context?.getString(
                            R.string.con_state_ready_for_pickup,
                            reservation.guest_name
                        )
                }
                ReservationState.SHOP_DECLINED.state -> {
                    containerView.conversation_status_tv.text =
                        containerView.context?.getString(R.string.con_state_shop_declined)
                }
                ReservationState.GUEST_CANCELED.state -> {
                    containerView.conversation_status_tv.text =
                        containerView.context?.getString(
                            R.string.con_state_guest_canceled,
                            reservation.guest_name
                        )
                }
                ReservationState.NOT_PICKED_UP.state -> {
                    containerView.conversation_status_tv.text =
                        containerView.context?.getString(
                            R.string.con_state_not_picked_up,
                            reservation.guest_name
                        )
                }
                ReservationState.PICKED_UP.state -> {
                    containerView.conversation_status_tv.text =
                        containerView.context?.getString(
                            R.string.con_state_picked_up,
                            reservation.guest_name
                        )
                }
                ReservationState.UNKNOWN.state -> {
                    containerView.conversation_status_tv.text =
                        containerView.context?.getString(R.string.con_state_unknown)
                }
            }
        }

        /**
         * Starts the thumbnail load through Image.picassoLoad along with this row's placeholder
         * progress bar. The callback hides that bar in both outcomes. On failure it shrinks the
         * image to a centred failure icon that can be tapped to retry.
         */
        fun loadPicture(context: Context, media: Media) {
            Image.picassoLoad(
                context, media, containerView.conversation_post_image, containerView.progressBarPlaceHolder,
                object : Callback {
                    override fun onSuccess() {
                        if (containerView.progressBarPlaceHolder != null) {
                            containerView.progressBarPlaceHolder.visibility = View.GONE
                        }
                        // A successful load, including one after a retry tap, turns clickability
                        // off, so further taps on the image area do nothing.
                        containerView.cl_image_conversation.isClickable = false
                    }

                    override fun onError() {
                        if (containerView.progressBarPlaceHolder != null) {
                            containerView.progressBarPlaceHolder.visibility = View.GONE
                        }
                        containerView.conversation_post_image.setImageResource(R.drawable.empty_state_icon_failed_to_load)
                        // Uses half of the current rendered size, so a 200×120 image becomes
                        // 100×60. The var is reassigned by the retry listener below.
                        var layoutParams = ConstraintLayout.LayoutParams(
                            containerView.conversation_post_image.width / 2,
                            containerView.conversation_post_image.height / 2
                        )
                        containerView.conversation_post_image.layoutParams = layoutParams

                        // Pinning all four sides of the image to its container centres the smaller
                        // failure icon inside it.
                        val constraintSet = ConstraintSet()
                        constraintSet.clone(containerView.cl_image_conversation)
                        constraintSet.connect(
                            containerView.conversation_post_image.id,
                            ConstraintSet.START,
                            containerView.cl_image_conversation.id,
                            ConstraintSet.START,
                            0
                        )
                        constraintSet.connect(
                            containerView.conversation_post_image.id,
                            ConstraintSet.TOP,
                            containerView.cl_image_conversation.id,
                            ConstraintSet.TOP,
                            0
                        )
                        constraintSet.connect(
                            containerView.conversation_post_image.id,
                            ConstraintSet.END,
                            containerView.cl_image_conversation.id,
                            ConstraintSet.END,
                            0
                        )
                        constraintSet.connect(
                            containerView.conversation_post_image.id,
                            ConstraintSet.BOTTOM,
                            containerView.cl_image_conversation.id,
                            ConstraintSet.BOTTOM,
                            0
                        )
                        constraintSet.applyTo(containerView.cl_image_conversation)

                        // Tapping the failed image restores its size and retries loading
                        containerView.cl_image_conversation.setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(view: View?) {
                                // Doubles the current size to undo the halving, for example 100×60
                                // back to 200×120, before the load is tried again with the same
                                // media.
                                layoutParams = ConstraintLayout.LayoutParams(
                                    containerView.conversation_post_image.width * 2,
                                    containerView.conversation_post_image.height * 2
                                )
                                containerView.conversation_post_image.layoutParams = layoutParams

                                // If this retry fails as well, the image is halved again and a
                                // fresh retry listener is set.
                                loadPicture(context, media)
                            }
                        })
                    }
                })
        }
    }

    /**
     * Fills the single placeholder row with an image and a message for the adapter's tab, but only
     * when showEmptyLayout is true. Otherwise the inflated layout is left as it is.
     */
    inner class EmptyViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        /**
         * This builds "text\n\n" followed by textBeforeTab, openTabName and textAfterTab, separated
         * by spaces. Only openTabName is coloured and bold.
         */
        private fun appendCheckOpenTabString(string: String): SpannableStringBuilder {
            val textBeforeTab = containerView.context?.getString(R.string.empty_state_check_open_tab_1) + " "
            val openTabName = containerView.context?.getString(R.string.conversations_open)
            val textAfterTab = containerView.context?.getString(R.string.empty_state_check_open_tab_2)

            // Worked example: "Nothing" plus two newlines is 9 chars, and a textBeforeTab of
            // "Check " brings the length to 15. So start is 15, and an openTabName of "Open" is
            // styled from 15 until 19. The result reads "Nothing", a blank line, then "Check Open"
            // followed by a space and textAfterTab.
            val ssBuilder = SpannableStringBuilder()
            ssBuilder.append(string + "\n\n")
            ssBuilder.append(textBeforeTab)
            // The span begins right after textBeforeTab, so it covers exactly openTabName's
            // characters.
            val start = ssBuilder.length
            // The tab name takes the colorPrimary resource colour.
            val color = ResourcesCompat.getColor(containerView.context?.resources!!, R.color.colorPrimary, null)
            val foregroundSpan = ForegroundColorSpan(color)
            ssBuilder.append(openTabName)
            // SPAN_INCLUSIVE_EXCLUSIVE keeps the style off the " textAfterTab" appended after the
            // span's end.
            if (openTabName != null) ssBuilder.setSpan(foregroundSpan, start, start + openTabName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            if (openTabName != null) {
                ssBuilder.setSpan(StyleSpan(Typeface.BOLD), start, start + openTabName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            return ssBuilder.append(" $textAfterTab")
        }

        fun bind(tabType: ReservationTabType) {
            if (showEmptyLayout) {
                containerView.conversation_onstraint_empty_cl.visible()
                when (tabType) {
                    // RESOLVED and WAITING add a pointer to the open tab beneath their message;
                    // OPEN does not.
                    ReservationTabType.RESOLVED -> {
                        containerView.overview.setImageDrawable(containerView.context?.getDrawable(R.drawable.list_archived_empty_state))
                        containerView.empty_text.text =
                            appendCheckOpenTabString(containerView.context?.getString(R.string.empty_state_resolved)!!)
                    }
                    ReservationTabType.OPEN -> {
                        // The OPEN tab shows a celebration image and a done message once the
                        // stored flag is true. When the key is absent it defaults to false, and
                        // the plain empty state is shown.
                        if (QuanolioShopApp.sharedPrefs.getBoolean(PrefKeys.HAS_HAD_OPEN_CONVERSATIONS_KEY.name, false)) {
                            containerView.overview.setImageDrawable(containerView.context?.getDrawable(R.drawable.list_new_empty_state_celebration))
                            containerView.empty_text.text = containerView.context?.getString(R.string.empty_state_open_done)
                        } else {
                            containerView.overview.setImageDrawable(containerView.context?.getDrawable(R.drawable.list_new_empty_state))
                            containerView.empty_text.text = containerView.context?.getString(R.string.empty_state_open)
                        }
                    }
                    ReservationTabType.WAITING -> {
                        containerView.overview.setImageDrawable(containerView.context?.getDrawable(R.drawable.list_answered_empty_state))
                        containerView.empty_text.text =
                            appendCheckOpenTabString(containerView.context?.getString(R.string.empty_state_waiting)!!)
                    }
                }
            }
        }
    }
}
