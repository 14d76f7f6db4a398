/*
 * A step of a stepper flow where the user adds images from the camera or gallery and previews them
 * in a ViewPager. The host must implement MediaFragmentListener, which onAttach checks. The
 * fragment reads and edits the host's image list through getImages and passes camera, gallery and
 * edit actions and step checks back to the host. The host drives the upload display: it calls
 * showUpload for each image, then uploadDone or uploadFailed. showUpload hides the pager and the
 * other two restore it. These calls need the view to exist, since they read it with view!!.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.snackbar.Snackbar
import com.stepstone.stepper.VerificationError

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.AbstractStepFragment
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.ImageButtonListener
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.ImagePagerAdapter
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.StepVerificationListener

class MediaFragment : AbstractStepFragment() {

    /**
     * Set from onAttach to onDetach; while it is null, the button and pager callbacks do nothing.
     */
    private var listener: MediaFragmentListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is MediaFragmentListener) {
            listener = context
        } else {
            // Fails when the fragment attaches instead of on the first callback.
            throw RuntimeException(context.toString() + " must implement MediaFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_media, container, false)

        view.findViewById<Button>(R.id.button_camera).setOnClickListener {
            listener?.onCameraButtonClicked()
        }

        view.findViewById<Button>(R.id.button_phone).setOnClickListener {
            listener?.onGaleryButtonClicked()
        }

        // The pager is set up here only if the host already has a list; setupPager still ignores
        // an empty one.
        if (listener?.getImages() != null) {
            val viewPager = view.findViewById<ViewPager>(R.id.campaign_images)
            viewPager.pageMargin = resources.getDimension(R.dimen.inset_margin).toInt()
            setupPager(viewPager)
        }

        return view
    }

    private fun setupPager(pager: ViewPager) {
        val images = listener?.getImages()
        if (context != null && images != null && images.isNotEmpty()) {

            // The adapter is made only once; later image changes reach it through
            // notifyDataSetChanged in imagesChanged.
            if (pager.adapter == null) {
                val adapter = ImagePagerAdapter(context!!, images, object : ImageButtonListener {
                    override fun shouldShowButtons(): Boolean = true

                    override fun onEditButtonClicked(media: Media) {
                        listener?.editMediaClicked(media)
                    }

                    override fun onDeleteButtonClicked(media: Media) {
                        // Removes the item from the list returned by getImages, then refreshes the
                        // pager and the next button.
                        images.remove(media)
                        imagesChanged()
                    }
                })
                pager.adapter = adapter
                pager.visible()
            }
        }
    }

    /**
     * Creates the adapter if the list has just become non-empty, then refreshes it.
     */
    fun imagesChanged() {
        val viewPager = view!!.findViewById<ViewPager>(R.id.campaign_images)

        setupPager(viewPager)

        viewPager.adapter?.notifyDataSetChanged()

        listener?.let {
            // Next is enabled once images exist, but this never disables it when the list becomes
            // empty.
            if (it.getImages() != null && it.getImages()!!.isNotEmpty()) {
                listener?.enableNext()
            }
        }
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    /**
     * pageToScrollTo is a pager index; the scroll is posted with a 500 ms delay rather than made
     * right after the refresh.
     */
    fun uploadDone(pageToScrollTo: Int) {
        view!!.findViewById<ProgressBar?>(R.id.progress_upload)?.gone()
        view!!.findViewById<TextView>(R.id.progress_label).gone()

        imagesChanged()
        view!!.findViewById<ViewPager>(R.id.campaign_images).visible()

        view!!.findViewById<ViewPager>(R.id.campaign_images).postDelayed({
            view!!.findViewById<ViewPager>(R.id.campaign_images).setCurrentItem(pageToScrollTo, true)
        }, 500)
    }

    /**
     * currentUpload is 1-based, and the bar shows uploads finished before it: for 2 of 5, the bar
     * is at 1 of max 5 while the label is formatted with 2 and 5.
     */
    fun showUpload(currentUpload: Int, total: Int) {
        view!!.findViewById<ProgressBar>(R.id.progress_upload).visible()
        view!!.findViewById<ProgressBar>(R.id.progress_upload).max = total
        // The animated setProgress overload exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view!!.findViewById<ProgressBar>(R.id.progress_upload).setProgress(currentUpload - 1, true)
        } else {
            view!!.findViewById<ProgressBar>(R.id.progress_upload).progress = currentUpload - 1
        }
        view!!.findViewById<TextView>(R.id.progress_label).visible()
        view!!.findViewById<TextView>(R.id.progress_label).text = String.format(getString(R.string.image_x_of_y), currentUpload, total)
        view!!.findViewById<ViewPager>(R.id.campaign_images).gone()
    }

    /**
     * With the default -1 the pager is not restored and stays hidden after the error message.
     */
    fun uploadFailed(pageToScrollTo: Int = -1) {
        view!!.findViewById<ProgressBar>(R.id.progress_upload).gone()
        view!!.findViewById<TextView>(R.id.progress_label).gone()

        view?.let {
            Snackbar.make(it, getString(R.string.error_occurred), Snackbar.LENGTH_SHORT).show()
        }

        // Parsed as (size ?: 0) > 0: the pager comes back only if the host has images and a page
        // was given.
        if (listener?.getImages()?.size ?: 0 > 0 && pageToScrollTo != -1) {
            uploadDone(pageToScrollTo)
        }
    }

    override fun getToastContainerId(): Int = R.id.media_fragment_toast_wrapper

    /**
     * With no host this returns null, which the stepper library treats as a valid step.
     */
    override fun verifyStep(): VerificationError? = listener?.mediaCorrect()

    interface MediaFragmentListener : StepVerificationListener {

        fun onCameraButtonClicked()

        fun onGaleryButtonClicked()

        fun getImages(): MutableList<Media>?

        fun getThumbnail(): Media?

        fun editMediaClicked(media: Media)

        fun mediaCorrect(): VerificationError?
    }
}
