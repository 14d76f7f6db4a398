/*
 * Uploads an image, given as a Bitmap or a content Uri, through Api.quanolioApi.upload and returns
 * an Observable of the resulting Media. Both public entry points work out EXIF data and a media
 * type, then pass an input stream to fromStream. fromStream writes a scaled copy to a temp file
 * with ImageResize and builds a multipart "file" part from that copy. The temp file is deleted
 * when the upload Observable terminates or is disposed.
 */
package it.quanolio.emplateshop.data.api.upload

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.exifinterface.media.ExifInterface

import io.reactivex.Observable

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.models.Media
import it.quanolio.emplateshop.util.ImageResize
import it.quanolio.emplateshop.viper.QuanolioShopApp

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

class ImageUpload {
    companion object {

        @Throws(IOException::class)
        private fun fromStream(extension: String, inputStream: InputStream, mediaType: MediaType?, exifInterface: ExifInterface): Observable<Media> {
            // The temp name gets the given extension, and the generated file name becomes the
            // multipart filename below; file creation can throw IOException.
            val cache = File.createTempFile("something", ".$extension")

            // The scaled copy must be fully written before the request body is made from the file,
            // because the body reads the file contents and not the original stream.
            ImageResize.writeScaledImageToFile(inputStream, cache, exifInterface)

            val reqFile = cache.asRequestBody(mediaType)
            val body = MultipartBody.Part.createFormData("file", cache.name, reqFile)
            // A constant text part in multipart form type goes with every upload.
            val description = "Uploading file".toRequestBody(MultipartBody.FORM)
            // The scaled copy is removed once the upload has ended.
            return Api.quanolioApi.upload(description, body).doFinally { cache.delete() }
        }

        @Throws(IOException::class)
        fun uploadThumbnail(bitmap: Bitmap): Observable<Media> {
            val stream = ByteArrayOutputStream()
            // The JPEG bytes at quality 80 are wrapped in two separate ByteArrayInputStreams
            // below, because reading EXIF consumes one stream and the upload needs a fresh one.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            val byteArray = stream.toByteArray()

            val exif = ImageResize.exifFromStream(ByteArrayInputStream(byteArray))

            // The extension is fixed, so only the MIME lookup can fail; then mediaType is null and
            // the part is sent without a type.
            val extension = "jpeg"
            val imageStream = ByteArrayInputStream(byteArray)
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            val mediaType = mime?.toMediaTypeOrNull()

            return fromStream(extension, imageStream, mediaType, exif)
        }

        @Throws(IOException::class)
        fun uploadThumbnail(uri: Uri): Observable<Media> {
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            val mime = if (extension != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) else null

            // An unknown extension or MIME type yields an error Observable rather than a thrown
            // exception.
            if (mime == null) {
                return Observable.error(RuntimeException("Could not detect mime type from file"))
            }
            val mediaType = mime.toMediaTypeOrNull()

            // the stream is opened twice: once to read the EXIF data, once for the upload
            val exifStream = QuanolioShopApp.appContext().contentResolver.openInputStream(uri)
            val exif = if (exifStream == null) null else ImageResize.exifFromStream(exifStream)

            val stream = QuanolioShopApp.appContext().contentResolver.openInputStream(uri)
            // Completes without emitting when either stream fails to open or EXIF could not be
            // read; an opened upload stream is closed then.
            return if (stream == null || exif == null) Observable.empty<Media>().also { stream?.close() } else fromStream(extension, stream, mediaType, exif)
        }
    }
}
