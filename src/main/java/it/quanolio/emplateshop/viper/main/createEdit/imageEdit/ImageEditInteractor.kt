/*
 * Does the screen's bitmap work. It downloads a Media's image at a requested size and decodes it,
 * runs a photo filter over a bitmap, and uploads a bitmap as a thumbnail that comes back as Media.
 * Only the download and the upload are wrapped in Singles, while filtering runs directly on the
 * caller's thread.
 */
package it.quanolio.emplateshop.viper.main.createEdit.imageEdit

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.zomato.photofilters.imageprocessors.Filter

import com.mateuszkoslacz.moviper.base.interactor.BaseRxInteractor

import io.reactivex.Single

import okhttp3.OkHttpClient
import okhttp3.Request

import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.data.api.upload.ImageUpload
import it.quanolio.emplateshop.util.Image

import java.io.IOException

class ImageEditInteractor : BaseRxInteractor(), ImageEditContract.Interactor {

    @Throws(IOException::class)
    override fun uploadThumbnail(bitmap: Bitmap): Single<Media> {
        // Adapts the upload Observable to a Single, which expects that Observable to emit exactly
        // one Media.
        return Single.fromObservable(ImageUpload.uploadThumbnail(bitmap))
    }

    override fun applyFilter(filter: Filter, bitmap: Bitmap): Bitmap {
        return filter.processFilter(bitmap)
    }

    override fun bitmapFromMedia(media: Media, size: Image.Size): Single<Bitmap> {
        // The blocking execute() runs when the Single is subscribed, on the subscriber's thread. A
        // new OkHttpClient is built for each call.
        return Single.create { emitter ->
            val client = OkHttpClient()
            val request = Request.Builder()
                    .url(Image.urlFromMedia(media, size))
                    .build()

            // `use` closes the response even when decoding throws.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) emitter.onError(IOException("Unexpected code $response"))
                response.body?.let {
                    try {
                        emitter.onSuccess(BitmapFactory.decodeStream(it.byteStream()))
                    } catch (oom: OutOfMemoryError) {
                        emitter.onError(oom)
                    }
                } ?: emitter.onError(IOException("Body was null"))
            }
        }
    }
}
