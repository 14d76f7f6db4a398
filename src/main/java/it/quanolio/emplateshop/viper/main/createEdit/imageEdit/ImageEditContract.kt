/*
 * Defines the roles the image-edit screen splits its work into. The view reports clicks and filter
 * picks as Observables and receives display calls. The interactor loads, filters and uploads
 * bitmaps, and the routing closes the screen with or without a Media.
 */
package it.quanolio.emplateshop.viper.main.createEdit.imageEdit

import android.app.Activity
import android.graphics.Bitmap

import com.zomato.photofilters.imageprocessors.Filter

import com.hannesdorfmann.mosby.mvp.MvpView
import com.mateuszkoslacz.moviper.iface.interactor.ViperRxInteractor
import com.mateuszkoslacz.moviper.iface.routing.ViperRxRouting

import io.reactivex.Observable
import io.reactivex.Single

import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.local.ButtonClick
import it.quanolio.emplateshop.util.Image

import java.io.IOException

interface ImageEditContract {

    interface Interactor : ViperRxInteractor {

        /**
         * Declared as throwing IOException, so a failure can surface as a thrown exception instead
         * of only as an error emitted by the Single.
         */
        @Throws(IOException::class)
        fun uploadThumbnail(bitmap: Bitmap): Single<Media>

        /**
         * Synchronous and returns the processed bitmap directly, so callers choose the thread it
         * runs on.
         */
        fun applyFilter(filter: Filter, bitmap: Bitmap): Bitmap

        fun bitmapFromMedia(media: Media, size: Image.Size): Single<Bitmap>

    }

    interface View : MvpView {
        val clickedDone: Observable<ButtonClick>
        val clickedCancel: Observable<ButtonClick>
        val pickedFilter: Observable<Filter>
        fun showImage(media: Media)
        fun showBitmap(filter: Filter, bitmap: Bitmap)
        fun showError(error: Throwable)
        fun showLoading()
        fun showUploading()
        fun uploadDone()
    }

    interface Routing : ViperRxRouting<Activity> {
        /**
         * finishWithResult passes the uploaded Media back to the caller, while finishWithNoResult
         * returns nothing.
         */
        fun finishWithResult(media: Media)
        fun finishWithNoResult()
    }
}
