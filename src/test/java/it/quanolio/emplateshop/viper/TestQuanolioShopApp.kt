package it.quanolio.emplateshop.viper

import com.google.firebase.FirebaseApp

/**
 * Robolectric hosts the app as this subclass. It does what the device does before the Application's onCreate
 * and Robolectric leaves out: FirebaseInitProvider's part (Robolectric creates no content providers).
 */
open class TestQuanolioShopApp : QuanolioShopApp() {
    override fun onCreate() {
        // FirebaseApp's instances outlive the Application from test to test in one sandbox
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
