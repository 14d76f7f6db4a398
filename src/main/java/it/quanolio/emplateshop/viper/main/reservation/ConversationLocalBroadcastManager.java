/*
 * Base class that passes in-app local broadcasts for the conversation-message-updated action to
 * the subclass's onMessageReceive. registerLocalBroadcastManager starts delivery and
 * unregisterLocalBroadcastManager stops it. Both go through the one receiver this object holds, so
 * unregistering removes only what this object registered.
 */
package it.quanolio.emplateshop.viper.main.reservation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.quanolio.emplateshop.data.PushNotificationKeys;

public abstract class ConversationLocalBroadcastManager {
    /**
     * One receiver per instance, kept in a field so that unregistering can pass the exact object
     * that was registered.
     */
    private final BroadcastReceiver onMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMessageReceive(context, intent);
        }
    };

    public ConversationLocalBroadcastManager() {
    }

    public void registerLocalBroadcastManager(Context context) {
        IntentFilter intentFilter = new IntentFilter(
                PushNotificationKeys.ACTION_CONVERSATION_MSG_UPDATED.getValue());
        LocalBroadcastManager.getInstance(context).registerReceiver(onMessage, intentFilter);
    }

    public void unregisterLocalBroadcastManager(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onMessage);
    }

    public abstract void onMessageReceive(Context context, Intent intent);
}
