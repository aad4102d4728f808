/*
 * Receives Firebase Cloud Messaging callbacks: new tokens are handed to PushManager, and each
 * message that arrives here is shown as a notification and then broadcast within the app.
 */
package com.talnovo.pay;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class FgPayMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        super.onNewToken(token);
        PushManager.onNewToken(this, token);
    }

    /**
     * Notification payloads that arrive while the app is in the background are shown by the system
     * and do not reach this method.
     */
    @Override public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        // With a notification payload its title and body are used even if null, and the data keys
        // are not consulted; only null falls back to the default title or an empty body.
        String title = notification == null ? data.get("title") : notification.getTitle();
        String body = notification == null ? data.get("body") : notification.getBody();
        PushManager.showNotification(this,
                title == null ? "Demo Wallet" : title,
                body == null ? "" : body,
                data.get("category"),
                data.get("route"),
                data.get("notification_id"),
                data.get("event_type"),
                data.get("reference_type"),
                data.get("reference_id"));
        // Avisa as telas abertas do app sobre a notificação recebida.
        Intent refresh = new Intent(PushManager.ACTION_NOTIFICATION_RECEIVED).setPackage(getPackageName());
        // setPackage limits the broadcast to this app's receivers. Each extra copies a data key
        // and is null when the message lacks it.
        refresh.putExtra(PushManager.EXTRA_ROUTE, data.get("route"));
        refresh.putExtra(PushManager.EXTRA_NOTIFICATION_ID, data.get("notification_id"));
        refresh.putExtra(PushManager.EXTRA_EVENT_TYPE, data.get("event_type"));
        refresh.putExtra(PushManager.EXTRA_REFERENCE_TYPE, data.get("reference_type"));
        refresh.putExtra(PushManager.EXTRA_REFERENCE_ID, data.get("reference_id"));
        // Sent after the notification is shown, so receivers may refresh while it is already
        // visible.
        sendBroadcast(refresh);
    }
}
