/*
 * Reacts to Firebase Cloud Messaging callbacks through the shared scores service manager. A token
 * refresh and every incoming data message both end in an immediate update, each tagged with its
 * own reason constant.
 */
package com.sytezo.scoreswidget.notifications;

import android.util.Log;

import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.ScoresFactory;
import com.sytezo.scoreswidget.util.ScoresWidgetConstants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getName();
    /**
     * Shared factory instance through which this service reaches preferences, logging and the
     * update scheduler.
     */
    public static final IScoresFactory factory = ScoresFactory.getInstance();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The stored token setting is overwritten before the update is requested, so that update
        // runs with the reset setting.
        factory.getPreferencesManager().setFirebaseToken(this,"");
        factory.getScoresServiceManager().updateNow(this, ScoresWidgetConstants.REASON_FIREBASE_TOKEN_CHANGED);
    }

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        // These keys are read only for logging. A missing key yields null and is printed as
        // "null", and the update below runs whatever the message contains.
        String gameid = data.get("gameid");
        String teamid = data.get("teamid");
        String logMessage = "Firebase message received: " + gameid + " " + teamid;
        Log.d(TAG,logMessage);
        factory.getLogManager().logToFile(this,logMessage);
        factory.getScoresServiceManager().updateNow(this,ScoresWidgetConstants.REASON_PUSH_NOTIFICATION);

    }
}
