/*
 * Loads the native library NativeImageProcessor when loadLib is called; nothing else happens here.
 */
package it.quanolio.emplateshop.util

class ImageProcessor {

    fun loadLib() {
        System.loadLibrary("NativeImageProcessor")
    }

}
