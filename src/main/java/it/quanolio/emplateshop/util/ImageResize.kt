/*
 * Rewrites an image stream as a JPEG at quality 80. The image is rotated according to its EXIF
 * orientation and limited to maxsize pixels on its longest side. exifFromStream reads the EXIF
 * data and closes its stream, so writeScaledImageToFile needs a second, fresh stream of the same
 * image.
 */
package it.quanolio.emplateshop.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

private const val maxsize = 1920

class ImageResize {
    companion object {
        @Throws(IOException::class)
        fun exifFromStream(inputStream: InputStream): ExifInterface {
            val ei = ExifInterface(inputStream)
            inputStream.close()
            return ei
        }

        @Throws(FileNotFoundException::class)
        fun writeScaledImageToFile(inputStream: InputStream, outFile: File, exifInterface: ExifInterface) {
            val bitmap = BitmapFactory.decodeStream(inputStream)

            val origWidth = bitmap.width
            val origHeight = bitmap.height

            val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            val angle = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }

            val matrix = Matrix()
            if (angle > 0) {
                matrix.preRotate(angle)
            }

            // Rotation comes first, then a uniform scale taken from the longer original side. For
            // example, 4000x3000 gives 1920/4000 = 0.48 and is written as 1920x1440, or 1440x1920
            // if rotated by 90. Images of 1920 pixels or less on both sides are not scaled.
            if (origWidth > maxsize || origHeight > maxsize) {
                val scale = maxsize.toFloat() / Math.max(origWidth, origHeight)
                matrix.postScale(scale, scale)
            }

            FileOutputStream(outFile).use {
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        .compress(Bitmap.CompressFormat.JPEG, 80, it)
            }
        }
    }
}
