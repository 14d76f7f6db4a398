/*
 * Runs an image-editing screen for the media passed in the intent. On attach it loads a
 * mobile-sized bitmap and shows it, and only after that load succeeds does it react to filter
 * picks and the done click. Each picked filter is applied off the main thread to a copy of the
 * preview and shown, and the last shown filter is remembered. Done reloads the media at large
 * size, applies that filter, uploads the result and finishes with it.
 */
package it.quanolio.emplateshop.viper.main.createEdit.imageEdit

import android.content.Intent
import android.graphics.Bitmap

import com.zomato.photofilters.imageprocessors.Filter

import com.mateuszkoslacz.moviper.iface.presenter.ViperPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.util.Image
import it.quanolio.emplateshop.viper.common.BaseViperPresenter
import it.quanolio.emplateshop.util.retrySubscribe

import timber.log.Timber

class ImageEditPresenter(intent: Intent) :
  BaseViperPresenter<ImageEditContract.View, ImageEditContract.Interactor, ImageEditContract.Routing>(),
  ViperPresenter<ImageEditContract.View> {

  /**
   * Used for both the preview load and the large load when the user is done.
   */
  val media = intent.getParcelableExtra<Media>(IntentKeys.IMAGE_TO_EDIT.name)
  var currentBitmap: Bitmap? = null
  /**
   * Written on the main thread after a preview is shown and read on a computation thread at
   * upload; null means upload unfiltered.
   */
  var currentFilter: Filter? = null

  override fun attachView(view: ImageEditContract.View?) {
    super.attachView(view)

    view?.showLoading()
    addSubscription(clickedCancel(view))
    addSubscription(
      interactor.bitmapFromMedia(media, Image.Size.MOBILE)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribeWithNetworkErrorHandling(
          { bitmap ->
            currentBitmap = bitmap
            view?.showImage(media)

            addSubscription(
              view?.pickedFilter
                ?.observeOn(Schedulers.computation())
                ?.map { filter ->
                  currentBitmap!!.let {
                    // Each filter gets its own mutable copy, so currentBitmap stays the unfiltered
                    // preview and filters do not stack across picks.
                    filter to interactor.applyFilter(filter, it.copy(Bitmap.Config.ARGB_8888, true))
                  }
                }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.retrySubscribe(
                  {
                    it?.let { pair ->
                      if (view != null) {
                        view.showBitmap(pair.first, pair.second)
                        // Recorded only after display, so done applies the filter the user
                        // actually saw.
                        currentFilter = pair.first
                      }
                    }
                  },
                  {
                    view?.showError(it)
                  }
                )
            )

            // The chosen filter is applied to the large image before uploading it
            addSubscription(
              view?.clickedDone
                ?.doOnNext { view?.showUploading() }
                ?.observeOn(Schedulers.io())
                ?.flatMapSingle { interactor.bitmapFromMedia(media, Image.Size.LARGE) }
                ?.observeOn(Schedulers.computation())
                ?.map<Bitmap> { bitmap ->
                  currentFilter?.let {
                    // With no filter chosen, the elvis branch uploads the large bitmap unchanged.
                    interactor.applyFilter(it, bitmap.copy(Bitmap.Config.ARGB_8888, true))
                  } ?: bitmap
                }
                ?.observeOn(Schedulers.io())
                ?.flatMapSingle { interactor.uploadThumbnail(it) }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.retrySubscribeWithNetworkErrorHandling(
                  {
                    view?.uploadDone()
                    routing.finishWithResult(it)
                  },
                  {
                    Timber.e("$it")
                    // Called on failure as well, so the uploading state is cleared before the
                    // error is shown.
                    view?.uploadDone()
                    view?.showError(it)
                  }
                )
            )
          },
          {
            view?.showError(it)
          }
        )
    )
  }

  /**
   * Subscribed before the preview load, so cancel works while loading and after a failed load.
   */
  private fun clickedCancel(view: ImageEditContract.View?): Disposable? = view?.clickedCancel?.subscribe { routing.finishWithNoResult() }

  override fun createInteractor(): ImageEditContract.Interactor = ImageEditInteractor()

  override fun createRouting(): ImageEditContract.Routing = ImageEditRouting()

}
