/*
 * Drives a photo-filter editing screen as a passive view. The presenter created from the launching
 * intent subscribes to the three subjects and calls the show methods back. The toolbar up-arrow
 * and the done menu item turn into cancel and done events, and the thumbnail list receives the
 * filter subject. The upload dialog is kept in a field so that uploadDone can close the dialog
 * that showUploading opened.
 */
package it.quanolio.emplateshop.viper.main.createEdit.imageEdit

import android.app.ProgressDialog
import android.graphics.Bitmap
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import com.zomato.photofilters.imageprocessors.Filter

import com.mateuszkoslacz.moviper.base.view.activity.autoinject.passive.ViperAiPassiveActivity
import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.toUiFriendlyError
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.util.Image
import it.quanolio.emplateshop.util.gone
import it.quanolio.emplateshop.util.visible
import it.quanolio.emplateshop.viper.main.createEdit.imageEdit.filters.ThumbnailRecyclerViewAdapter

import io.reactivex.subjects.PublishSubject

import org.jetbrains.anko.indeterminateProgressDialog

import kotlinx.android.synthetic.main.activity_image_edit.*

class ImageEditActivity : ViperAiPassiveActivity<ImageEditContract.View>(), ImageEditContract.View {
    // Null until showUploading runs. Until then, uploadDone does nothing.
    private var progressDialog: ProgressDialog? = null
    // A PublishSubject emits only to subscribers present at the time of onNext. Clicks made before
    // the presenter subscribes are dropped.
    override val clickedDone: PublishSubject<ButtonClick> = PublishSubject.create()
    override val clickedCancel: PublishSubject<ButtonClick> = PublishSubject.create()
    override val pickedFilter: PublishSubject<Filter> = PublishSubject.create()

    override fun createPresenter(): ViperPresenter<ImageEditContract.View> {
        // The presenter gets the launching intent and reads the screen's input from it.
        return ImageEditPresenter(intent)
    }

    override fun getLayoutId(): Int = R.layout.activity_image_edit

    override fun injectViews() {
        // The action bar can be null, and the safe calls then skip the setup.
        with(supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(true)
            this?.setDisplayShowHomeEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.filter_menu, menu)
        return true
    }

    // The up arrow (android.R.id.home) counts as cancel and filter_done counts as done. Both send
    // the item id. True is returned for every item, matched or not.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item?.let {
            when (it.itemId) {
                android.R.id.home -> {
                    clickedCancel.onNext(ButtonClick(it.itemId))
                }

                R.id.filter_done -> {
                    clickedDone.onNext(ButtonClick(it.itemId))
                }
            }
        }
        return true
    }

    override fun showLoading() {
        image_progress.visible()
    }

    override fun showUploading() {
        // Making the dialog non-cancelable keeps Back from closing it, so it stays up until
        // uploadDone dismisses it.
        progressDialog = indeterminateProgressDialog(R.string.please_wait, R.string.uploading) {
            setCancelable(false)
        }
        progressDialog?.show()
    }

    override fun uploadDone() {
        progressDialog?.dismiss()
    }

    override fun showImage(media: Media) {
        image_progress.gone()
        image_preview.visible()
        Image.show(this, image_preview, media)
        // The adapter is rebuilt on each call and is given the pickedFilter subject, the same
        // stream the presenter watches.
        image_thumbnails.adapter = ThumbnailRecyclerViewAdapter(this, media, pickedFilter)
    }

    override fun showBitmap(filter: Filter, bitmap: Bitmap) {
        // The tag records the name of the filter whose bitmap is being shown.
        image_preview.tag = filter.name
        image_preview.setImageBitmap(bitmap)
    }

    override fun showError(error: Throwable) {
        image_progress.gone()
        // The spinner is hidden first so a failed load does not leave it turning. The error is
        // mapped into a user-facing message before it is shown.
        Toast.makeText(this, error.toUiFriendlyError(this).localizedMessage, Toast.LENGTH_SHORT).show()
    }
}
