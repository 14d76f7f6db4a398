/*
 * Loads and caches remote Media images through Picasso's singleton, and writes bitmaps to files.
 * Each Media has several URLs keyed by Size; urlFromMedia picks one and falls back to the
 * original, and every Media-based loader goes through it. setup must run once before any
 * Picasso.with call so that the singleton gets the 250,000,000-byte disk cache; singletonSetup
 * guards repeat calls. The testing flag makes callback loads report success without loading
 * anything. bitmap wraps a load in an RxJava Single.
 */
package it.quanolio.emplateshop.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.content.ContextCompat

import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target

import io.reactivex.Single

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Media

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

import android.util.Log

/**
 * Static methods for helping working with images from Quanolio.
 */
class Image {

    enum class Size {
        THUMBNAIL, MOBILE, LARGE, ORIGINAL
    }

    companion object {

        /**
         * When true, only the callback overload of showUrl short-circuits; every other loader
         * still goes through Picasso.
         */
        var testing = false

        /**
         * Guards setup, because Picasso.setSingletonInstance throws if a singleton already exists.
         */
        var singletonSetup = false

        private fun showUrl(context: Context, image: ImageView, url: String) {
            val p = Picasso.with(context)
            p.load(url).into(image)
        }


        /**
         * In testing mode the image view is left untouched and onSuccess is called synchronously.
         */
        private fun showUrl(context: Context, image: ImageView, url: String, callback: Callback) {
            if (testing) {
                callback.onSuccess()
                return
            }
            val p = Picasso.with(context)
            p.load(url).into(image, callback)
        }

        fun urlFromMedia(photo: Media, size: Size): String {
            val url = when (size) {
                Image.Size.THUMBNAIL -> photo.urls.thumbnail
                Image.Size.MOBILE -> photo.urls.mobile
                Image.Size.LARGE -> photo.urls.large
                Image.Size.ORIGINAL -> photo.urls.original
            }
            // For example, a Media with no large URL that is asked for LARGE yields its original
            // URL.
            return url ?: photo.urls.original
        }

        fun show(context: Context, image: ImageView, photo: Media) {
            show(context, image, photo, Size.MOBILE)
        }

        fun show(context: Context, image: ImageView, photo: Media, callback: Callback) {
            showUrl(context, image, urlFromMedia(photo, Size.MOBILE), callback)
        }

        fun show(context: Context, image: ImageView, photo: Media, size: Size) {
            showUrl(context, image, Companion.urlFromMedia(photo, size))
        }

        /**
         * fetch downloads into Picasso's caches without a target, so a later show for the same URL
         * can be served from cache.
         */
        fun preload(context: Context, photo: Media, size: Size = Size.MOBILE) {
            val url = urlFromMedia(photo, size)
            Picasso.with(context).load(url).fetch()
        }

        fun loadScaled(image: ImageView, container: View, photo: Media) {
            // Sizing waits for the first pre-draw, by which time container has been measured; the
            // listener removes itself so the load runs once.
            image.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    image.viewTreeObserver.removeOnPreDrawListener(this)
                    val w = container.measuredWidth
                    val h = photo.scaledHeight(w)
                    val sw = photo.scaledWidth(w)
                    // The width comes from Media's scaledWidth for the container width, and the
                    // MOBILE image is resized to that width and scaledHeight.
                    image.layoutParams.width = sw

                    val p = Picasso.with(container.context)
                    val rb = p.load(Image.urlFromMedia(photo, Size.MOBILE))
                    rb.resize(sw, h)
                    rb.into(image)
                    return true
                }
            })
        }


        fun setup(context: Context) {
            if (singletonSetup) {
                return
            }
            val builder = Picasso.Builder(context)
            // 250 * 1000 * 1000 is 250,000,000, which still fits in an Int before it is converted
            // to the Long size limit.
            val cache = OkHttp3Downloader(context.cacheDir, (250 * 1000 * 1000).toLong())
            builder.downloader(cache)
            val built = builder.build()
            // From now on Picasso.with returns this instance; a with call made before setup would
            // already have created a default singleton, and this call would then throw.
            Picasso.setSingletonInstance(built)
            // Set only after setSingletonInstance returns, so a setup that throws can run again.
            singletonSetup = true
        }

        fun bitmap(context: Context, media: Media, size: Image.Size): Single<Bitmap> {
            // Picasso reports either onBitmapFailed or onBitmapLoaded; a failure and a null bitmap
            // both end the Single with a RuntimeException.
            return Single.create<Bitmap> {
                val target = object : Target {
                    override fun onBitmapFailed(errorDrawable: Drawable?) {
                        it.onError(RuntimeException("onBitmapLoaded returned null bitmap"))
                    }

                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
                        if (bitmap != null) {
                            it.onSuccess(bitmap)
                        } else {
                            it.onError(RuntimeException("onBitmapLoaded returned null bitmap"))
                        }
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        Log.i("Image", "onPrepareLoad")
                    }
                }

                // The load starts only on subscription, and each subscription starts its own
                // request.
                Picasso.with(context).load(Image.urlFromMedia(media, size)).into(target)
            }
        }

        @Throws(IOException::class)
        fun makeEmptyImageFile(context: Context): File {
            // The millisecond timestamp is only a prefix; createTempFile adds its own random part,
            // so two calls in the same millisecond still get distinct names.
            val timeStamp = Date().time.toString()
            // If external storage is unavailable this is null, and createTempFile then falls back
            // to the system temporary directory.
            val outputDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", outputDir)
        }

        fun bitmapToFile(bitmap: Bitmap, context: Context): Uri {
            val file = makeEmptyImageFile(context)
            // On IOException the trace is printed and the exception passed on, so no Uri of an
            // empty or partial file is returned. An IOException from creating the file is not caught.
            try {
                val out = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.flush()
                out.close()
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            }
            return Uri.fromFile(file)
        }

        /**
         * Shows the optional progress bar tinted with line_inactive and a grey placeholder, then
         * hides the bar again on success or error.
         */
        fun picassoLoad(context: Context, url: String, image: ImageView, progressBar: ProgressBar?) {
            progressBar?.let {
                it.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context, R.color.line_inactive),
                        android.graphics.PorterDuff.Mode.MULTIPLY)
                it.visibility = View.VISIBLE
            }
            val p: RequestCreator = Picasso.with(context).load(url)
            p.placeholder(ColorDrawable(ContextCompat.getColor(context, R.color.grey)))
            // fit waits until the image view has a size and resizes the image to it; centerCrop
            // then fills the view and crops the overflow.
            p.fit()
            p.centerCrop()
            p.into(image, object : Callback {
                override fun onError() {
                    progressBar?.let {
                        it.visibility = View.GONE
                    }
                }

                override fun onSuccess() {
                    progressBar?.let {
                        it.visibility = View.GONE
                    }
                }
            })
        }

        fun picassoLoad(context: Context, media: Media, image: ImageView, progressBar: ProgressBar?, callback: Callback) {
            progressBar?.let {
                it.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context, R.color.line_inactive),
                        android.graphics.PorterDuff.Mode.MULTIPLY)
                it.visibility = View.VISIBLE
            }

            val p: RequestCreator = Picasso.with(context).load(Image.urlFromMedia(media, Size.MOBILE))
            p.placeholder(ColorDrawable(ContextCompat.getColor(context, R.color.grey)))
            p.fit()
            p.centerCrop()
            // Unlike the URL overload, this one shows the progress bar but does not hide it; only
            // the caller's callback learns the outcome.
            p.into(image, callback)
        }

    }
}
