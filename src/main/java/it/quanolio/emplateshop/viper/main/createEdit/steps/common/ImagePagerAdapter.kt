/*
 * Pager adapter that inflates one page per Media item. It loads each image through Image.show and
 * reveals the delete and edit buttons only after the image loads, and only if the listener allows
 * them. Each page's root view is its own key object. Every page is rebuilt whenever the data set
 * changes.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.util.Image
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible

class ImagePagerAdapter(private val context: Context, private val images: List<Media>, private val listener: ImageButtonListener) : PagerAdapter() {

    override fun getCount(): Int {
        return images.size
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        // Pages are keyed by their own root view, which instantiateItem returns.
        return view == any
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val li = LayoutInflater.from(context)
        val item = li.inflate(R.layout.fragment_image, container, false) as ViewGroup

        val image = item.findViewById<ImageView>(R.id.campaign_image)
        val progressBar = item.findViewById<ProgressBar>(R.id.image_progress)
        val media = images[position]

        if (image != null) {
            // If no image view is found, nothing is loaded and the page keeps its inflated default
            // state.
            Image.show(context, image, media, object : com.squareup.picasso.Callback {
                override fun onSuccess() {
                    progressBar.gone()
                    image.visible()

                    // Buttons are wired only after a successful load, so a failed load leaves the
                    // progress bar shown and no buttons.
                    if (listener.shouldShowButtons()) {
                        val wrapper = item.findViewById<RelativeLayout>(R.id.button_wrapper)
                        wrapper.visible()

                        val deleteImage = item.findViewById<Button>(R.id.button_delete)
                        deleteImage.setOnClickListener {
                            listener.onDeleteButtonClicked(media)
                        }
                        val editImage = item.findViewById<Button>(R.id.button_edit)
                        editImage.setOnClickListener {
                            listener.onEditButtonClicked(media)
                        }
                    }
                }

                // Errors are ignored, so the spinner stays visible for an image that fails to
                // load.
                override fun onError() {}
            })
        }

        // The page has to be added to the container here; inflating with attach=false does not add
        // it.
        container.addView(item)
        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        container.removeView(any as View)
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // removed media disappear.
        return PagerAdapter.POSITION_NONE
    }
}
