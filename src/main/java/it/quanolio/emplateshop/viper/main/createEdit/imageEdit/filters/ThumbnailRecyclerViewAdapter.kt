/*
 * Shows one preview per filter in the device's filter pack, each made by applying that filter to
 * the given media's thumbnail. Binding loads the thumbnail, runs the filter on the computation
 * scheduler and hands the result back on the main thread, where it replaces the progress frame.
 * Tapping a preview emits its filter on the pickedFilter subject, so the owner learns the choice
 * by subscribing to it.
 */
package it.quanolio.emplateshop.viper.main.createEdit.imageEdit.filters

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zomato.photofilters.FilterPack
import com.zomato.photofilters.imageprocessors.Filter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.util.Image
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible

import kotlinx.android.extensions.LayoutContainer

class ThumbnailRecyclerViewAdapter(private val context: Context,
                                   private val media: Media,
                                   val pickedFilter: PublishSubject<Filter>) : RecyclerView.Adapter<ThumbnailRecyclerViewAdapter.ThumbnailViewHolder>() {

    /**
     * Built once when the adapter is created; its size and order fix the item count and what each
     * position shows.
     */
    private val filters: List<Filter> = FilterPack.getFilterPack(context)

    override fun getItemCount(): Int {
        return filters.size
    }

    override fun onBindViewHolder(holder: ThumbnailViewHolder, position: Int) {
        val filter = filters[position]
        holder.bind(filter)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailViewHolder =
            ThumbnailViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_thumbnail_item, parent, false))

    inner class ThumbnailViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        // The load of the filter last bound, dropped on rebinding so a late result can't show another filter.
        private var load: Disposable? = null

        fun bind(filter: Filter) {

            // If the inflated layout has no image view, nothing is bound: no load starts, and the
            // label and click handler stay unset.
            if (containerView.findViewById<ImageView?>(R.id.image) != null) {
                // Apply the filter to a mutable copy of the thumbnail off the main thread
                load?.dispose()
                // Every bind starts a new load of the same media, so each row that scrolls into
                // view fetches and filters the thumbnail again.
                load = Image.bitmap(context, media, Image.Size.THUMBNAIL)
                        .observeOn(Schedulers.computation())
                        .map { bitmap -> filter.processFilter(bitmap.copy(Bitmap.Config.ARGB_8888, true)) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The progress frame is hidden only on success; after an error it
                            // stays visible and no image is shown.
                            containerView.findViewById<FrameLayout>(R.id.thumb_progress).gone()
                            containerView.findViewById<ImageView>(R.id.image).visible()
                            containerView.findViewById<ImageView>(R.id.image).setImageBitmap(it)
                        }, {
                            // Failures are only logged; the row gets no error state.
                            Log.e("ThumbnailViewHolder", it.toString())
                            Log.e("ThumbnailViewHolder", it.localizedMessage)
                        })

                containerView.findViewById<TextView?>(R.id.label)?.text = filter.name
                // The listener is reset on each bind, so a recycled holder emits the filter it
                // shows now.
                containerView.findViewById<ImageView>(R.id.image).setOnClickListener {
                    pickedFilter.onNext(filter)
                }
            }
        }
    }


}
