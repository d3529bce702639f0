package com.ralderio.android.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.ralderio.android.amartools.AppManager;

/**
 * Receives push messages and hands each one's text to the dashboard and the open chat.
 */
public class PushNotificationService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = "" + data.getString("message");
        if (AppManager.msgDashListner != null)
            AppManager.msgDashListner.onMessageRecieved(message);
        if (AppManager.messageListner != null)
            AppManager.messageListner.onMessageRecieved(message);
    }

    public interface MessageListner {
        void onMessageRecieved(String msg);
    }
}
