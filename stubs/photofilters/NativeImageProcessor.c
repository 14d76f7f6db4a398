/* Stand-in for the native library of the photo-filter library (libNativeImageProcessor.so), which the app
 * loads at start. The filters' pixel work is done in Java (stubs/photofilters), so this library only has to load. */
int native_image_processor_loaded(void) { return 1; }
