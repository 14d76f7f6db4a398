/*
 * Binds a list of reservation messages to chat-bubble rows in a RecyclerView. The adapter holds a
 * message list handed in from outside and inflates one row layout per holder. Each bind fills the
 * text and a formatted time, shows or hides an attached post with its thumbnail, and moves the
 * bubble to the start or end edge by sender type using ConstraintSet. Thumbnail loads go through
 * Image.picassoLoad with a callback that, on failure, shrinks the image to an error icon and makes
 * it tappable to retry, and the next bind restores the saved image size. Taps on the post area go
 * to an optional listener.
 */
package it.quanolio.emplateshop.viper.main.reservation.details

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.api.models.Post
import it.quanolio.emplateshop.data.api.models.ReservationDetails
import it.quanolio.emplateshop.util.Image

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date

class ReservationMsgListItemAdapter : RecyclerView.Adapter<ReservationMsgListItemAdapter.ReservationMsgAdapterViewHolder>() {

    /**
     * The three sender values are matched exactly and case-sensitively against the message's
     * sender_type in setSenderLayoutShape.
     */
    private val SENDER_SHOP = "Shop"
    private val SENDER_GUEST = "Guest"
    private val SENDER_SHOP_USER = "ShopUser"
    /**
     * Starts empty, so the list shows no rows until setConversationMsgModel is called.
     */
    private var mConversationMsgModel: List<ReservationDetails.Message> = ArrayList()
    /**
     * Holds the parent of the most recently created row, replaced on every onCreateViewHolder
     * call.
     */
    internal var parentLayout: ViewGroup? = null
    /**
     * Stays null until a listener is set, and while it is null, taps on a post area do nothing.
     */
    private var onAttachmentItemClicked: OnAttachmentItemClicked? = null

    /**
     * Gives the same result as the list size, which is 0 for an empty list.
     */
    override fun getItemCount(): Int {
        return if (mConversationMsgModel.isEmpty()) {
            0
        } else mConversationMsgModel.size
    }

    override fun onBindViewHolder(holder: ReservationMsgAdapterViewHolder, position: Int) {
        val item = mConversationMsgModel[holder.adapterPosition]
        holder.bind(item)
    }

    /**
     * All rows use the one layout because viewType is not read.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReservationMsgAdapterViewHolder {
        parentLayout = parent
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.conversation_msg_list_item, parent, false)
        return ReservationMsgAdapterViewHolder(view)
    }

    /**
     * Keeps a reference to the caller's list rather than a copy and does not notify the adapter,
     * so the rows only change once the caller triggers a notify or a rebind.
     */
    fun setConversationMsgModel(mConversationMsgModel: List<ReservationDetails.Message>) {
        this.mConversationMsgModel = mConversationMsgModel
    }

    fun setOnAttachmentItemClickedListener(onAttachmentItemClicked: OnAttachmentItemClicked) {
        this.onAttachmentItemClicked = onAttachmentItemClicked
    }

    /**
     * Receives the post of the tapped row; bindPost only sets the click handler when that post is
     * non-null.
     */
    interface OnAttachmentItemClicked {
        fun onAttachmentItemClicked(post: Post?)
    }

    inner class ReservationMsgAdapterViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        // The image's own size and constraints, as a failed load in an earlier bind shrinks it.
        private val imageLayoutParams = ConstraintLayout.LayoutParams(
            containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).layoutParams as ConstraintLayout.LayoutParams
        )

        /**
         * Fills the text, then the date, then the post area, then the sender styling, all on a row
         * that may be recycled from another message.
         */
        fun bind(message: ReservationDetails.Message) {

            val tvContent: TextView = this.containerView.findViewById(R.id.conversation_msg_tv)
            tvContent.text = message.content

            val tvDate: TextView = this.containerView.findViewById(R.id.conversation_msg_date_tv)
            // updatedAt must be non-null, or this throws; its value is used as epoch milliseconds
            // for both the "today" check and the clock time.
            val updatedAtMls: Long = message.updatedAt!!.time
            tvDate.text = parseMsgDate(updatedAtMls, this.containerView.context)

            bindPost(message.post)

            setSenderLayoutShape(message.sender_type)
        }

        private fun bindPost(post: Post?) {
            if (post != null) {
                val postTitle = adapterPosition.let { this.containerView.findViewById<TextView>(R.id.conversation_msg_post_title) }
                postTitle.text = post.name

                // Puts a fresh copy of the saved parameters on the image, so the halving done by
                // onError on a recycled row is undone and the saved copy itself is never changed.
                containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).layoutParams =
                    ConstraintLayout.LayoutParams(imageLayoutParams)

                // A post without a thumbnail skips image loading and clears what a previous bind
                // loaded, and the retry of its failed load.
                post.thumbnail?.let { loadPicture(it)  } ?: run {
                    Picasso.with(containerView.context).cancelRequest(containerView.findViewById<ImageView>(R.id.conversation_msg_post_image))
                    containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).setImageDrawable(null)
                    containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).setOnClickListener(null)
                    containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).isClickable = false
                }

                val layout = adapterPosition.let { this.containerView.findViewById<LinearLayout>(R.id.conversation_msg_post_layout) }
                // The layout must be made visible again here, because a recycled row that last
                // showed a message without a post left it GONE.
                layout.visibility = View.VISIBLE

                // Set again on every bind so the tap passes this row's current post rather than
                // one captured earlier.
                layout.setOnClickListener {
                    onAttachmentItemClicked?.onAttachmentItemClicked(post)
                }

            } else {
                val layout = adapterPosition.let { this.containerView.findViewById<LinearLayout>(R.id.conversation_msg_post_layout) }
                // Hides the whole attachment area; the old click listener is left in place but
                // cannot be reached while the area is GONE.
                layout.visibility = View.GONE
            }
        }

        /**
         * Called from bindPost and again by the retry tap in onError; the callback below reacts to
         * the outcome that Picasso reports.
         */
        fun loadPicture(media: Media) {
            val context = containerView.context

            val bigIv = containerView.findViewById<ImageView>(R.id.conversation_msg_post_image)
            Image.picassoLoad(
                context,
                media,
                bigIv,
                (containerView.findViewById<ProgressBar>(R.id.progressBarPlaceHolder_msg_item)),
                object : Callback {
                    override fun onSuccess() {
                        // The progress bar is looked up and checked for null before being hidden,
                        // so a row without that view does not crash.
                        if (containerView.findViewById<ProgressBar>(R.id.progressBarPlaceHolder_msg_item) != null) {
                            containerView.findViewById<ProgressBar>(R.id.progressBarPlaceHolder_msg_item).visibility = View.GONE
                        }
                        // A loaded image no longer retries when tapped.
                        containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).setOnClickListener(null)
                        containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).isClickable = false
                    }

                    // On failure show a half-size error icon centred in its container; tapping it retries the load
                    override fun onError() {
                        if (containerView.findViewById<ProgressBar>(R.id.progressBarPlaceHolder_msg_item) != null) {
                            containerView.findViewById<ProgressBar>(R.id.progressBarPlaceHolder_msg_item).visibility = View.GONE
                        }
                        containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).setImageResource(
                            R.drawable.empty_state_icon_failed_to_load
                        )

                        // The new size is half of the measured size, so a 200 by 120 pixel image
                        // becomes 100 by 60. These parameters have no constraints, which is why
                        // the ConstraintSet below ties the image to its container again.
                        val mLayoutParams = ConstraintLayout.LayoutParams(
                            containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).width / 2,
                            containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).height / 2
                        )
                        containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).setLayoutParams(
                            mLayoutParams
                        )

                        // Starts from the container's current constraints and connects all four
                        // sides of the image to the container with zero margin, which centres the
                        // smaller image.
                        val constraintSet = ConstraintSet()
                        constraintSet.clone(containerView.findViewById<ConstraintLayout>(R.id.cl_image_conversation_msg))

                        constraintSet.connect(
                            containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).id,
                            ConstraintSet.START,
                            containerView.findViewById<ConstraintLayout>(R.id.cl_image_conversation_msg).id,
                            ConstraintSet.START,
                            0
                        )

                        constraintSet.connect(
                            containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).id,
                            ConstraintSet.TOP,
                            containerView.findViewById<ConstraintLayout>(R.id.cl_image_conversation_msg).id,
                            ConstraintSet.TOP,
                            0
                        )

                        constraintSet.connect(
                            containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).id,
                            ConstraintSet.END,
                            containerView.findViewById<ConstraintLayout>(R.id.cl_image_conversation_msg).id,
                            ConstraintSet.END,
                            0
                        )

                        constraintSet.connect(
                            containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).id,
                            ConstraintSet.BOTTOM,
                            containerView.findViewById<ConstraintLayout>(R.id.cl_image_conversation_msg).id,
                            ConstraintSet.BOTTOM,
                            0
                        )

                        // Applied after the connections are made, so the image is centred at its
                        // new, smaller size.
                        constraintSet.applyTo(containerView.findViewById<ConstraintLayout>(R.id.cl_image_conversation_msg))

                        // The retry doubles the measured size at tap time, so a 100 by 60 icon
                        // returns to 200 by 120, and then starts a new load with the same media.
                        containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).setOnClickListener {
                            val mLayoutParams = ConstraintLayout.LayoutParams(
                                (containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).width * 2),
                                (containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).height * 2)
                            )

                            containerView.findViewById<ImageView>(R.id.conversation_msg_post_image).setLayoutParams(
                                mLayoutParams
                            )

                            loadPicture(media)
                        }
                    }
                })
        }

        /**
         * For a message sent today, returns only the 12-hour time, with no AM or PM, so 14:05
         * shows as "2:05". For any other day, returns the locale's month and day without the year,
         * a comma, and then that time.
         */
        private fun parseMsgDate(msgCreationDate: Long, context: Context): String {

            val hourString = SimpleDateFormat("h:mm").format(Date(msgCreationDate))
            var dateTime: String = hourString

            if (!DateUtils.isToday(msgCreationDate)) {
                val dateString = DateUtils.formatDateTime(
                    context,
                    msgCreationDate,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
                )
                dateTime = "$dateString, $hourString"
            }

            return dateTime
        }

        /**
         * Restyles the bubble by sender type. A sender type that matches none of the three values
         * changes neither the colours nor the constraints, so the row keeps the styling of
         * whatever message it last showed.
         */
        private fun setSenderLayoutShape(senderType: String?) {

            val constraintSet = ConstraintSet()
            // Cloning the row's current constraints keeps every other constraint in place, so each
            // branch only has to change the bubble's and the date's horizontal ties.
            constraintSet.clone(containerView.findViewById<ConstraintLayout>(R.id.conversation_msg_layout))

            if (senderType == SENDER_GUEST) {
                containerView.findViewById<ConstraintLayout>(R.id.conversation_msg_content_layout).background =
                    containerView.context.getDrawable(R.drawable.conversation_guest_rounded_corners_bg)
                containerView.findViewById<TextView>(R.id.conversation_msg_tv).setTextColor(
                    containerView.context.resources.getColor(
                        R.color.body_black
                    )
                )

                // Guest bubbles sit against the start edge, with the date aligned to the bubble's
                // end. The opposite ties a recycled shop row left are cleared.
                constraintSet.clear(containerView.findViewById<ConstraintLayout>(R.id.conversation_msg_content_layout).id, ConstraintSet.END)
                constraintSet.clear(containerView.findViewById<TextView>(R.id.conversation_msg_date_tv).id, ConstraintSet.START)
                constraintSet.connect(
                    containerView.findViewById<ConstraintLayout>(R.id.conversation_msg_content_layout).id,
                    ConstraintSet.START,
                    containerView.findViewById<ConstraintLayout>(R.id.conversation_msg_layout).id,
                    ConstraintSet.START,
                    0
                )

                constraintSet.connect(
                    containerView.findViewById<TextView>(R.id.conversation_msg_date_tv).id,
                    ConstraintSet.END,
                    containerView.findViewById<ConstraintLayout>(R.id.conversation_msg_content_layout).id,
                    ConstraintSet.END,
                    0
                )

            }

            else if (senderType == SENDER_SHOP || senderType == SENDER_SHOP_USER) {
                containerView.findViewById<ConstraintLayout>(R.id.conversation_msg_content_layout).background =
                    containerView.context.getDrawable(R.drawable.conversation_shop_rounded_corners_bg)

                containerView.findViewById<TextView>(R.id.conversation_msg_tv).setTextColor(Color.WHITE)

                // Shop and shop-user bubbles sit against the end edge, with the date aligned to
                // the bubble's start. The opposite ties a recycled guest row left are cleared.
                constraintSet.clear(containerView.findViewById<ConstraintLayout>(R.id.conversation_msg_content_layout).id, ConstraintSet.START)
                constraintSet.clear(containerView.findViewById<TextView>(R.id.conversation_msg_date_tv).id, ConstraintSet.END)
                constraintSet.connect(
                    containerView.findViewById<ConstraintLayout>(R.id.conversation_msg_content_layout).id,
                    ConstraintSet.END,
                    containerView.findViewById<ConstraintLayout>(R.id.conversation_msg_layout).id,
                    ConstraintSet.END,
                    0
                )

                constraintSet.connect(
                    containerView.findViewById<TextView>(R.id.conversation_msg_date_tv).id,
                    ConstraintSet.START,
                    containerView.findViewById<ConstraintLayout>(R.id.conversation_msg_content_layout).id,
                    ConstraintSet.START,
                    0
                )

            }

            // Runs for every sender type; when no branch matched, it reapplies the cloned
            // constraints without changes.
            constraintSet.applyTo(containerView.findViewById<ConstraintLayout>(R.id.conversation_msg_layout))
        }
    }
}
