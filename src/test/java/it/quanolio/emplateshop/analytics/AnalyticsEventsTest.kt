package it.quanolio.emplateshop.analytics

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import it.quanolio.emplateshop.StubServerRule
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.signIn
import it.quanolio.emplateshop.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers.getField

/**
 * Without Play services FCM never completes a topic operation: it keeps each one pending, keyed "S!topic" / "U!topic",
 * in its topics subscriber, which is what is checked here. The analytics user and its properties are not observable
 * without faking Firebase, so they are left untested.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsEventsTest {
    @get:Rule val stub = StubServerRule()

    private fun pendingTopicOperations(): List<String> {
        val subscriber = getField<Task<Any>>(FirebaseMessaging.getInstance(), "topicsSubscriberTask").result
        val pending = getField<Map<String, Any>>(subscriber, "pendingOperations")
        return synchronized(pending) { pending.keys.toList() }
    }

    @Test
    fun loginSubscribesAndLogoutUnsubscribesTheTopicsOfUserShopAndMall() {
        signIn() // owner: user 1 in shop 101 of organization 7
        val topics = listOf("user_1", "shop_101", "mall_7")
        waitFor { pendingTopicOperations().containsAll(topics.map { "S!$it" }) }
        Auth.logout()
        waitFor { pendingTopicOperations().containsAll(topics.map { "U!$it" }) }
    }
}
