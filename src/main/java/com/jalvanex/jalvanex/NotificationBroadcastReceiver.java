/*
 * Reacts to the "notification_cancelled" broadcast sent when a notification is swiped away. It
 * finds the event with the carried id among the current site's events, marks it invisible, viewed
 * and unread, and writes it back through MTUtils.
 */
package com.jalvanex.jalvanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private String TAG = "NotificationBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Mark the dismissed event as no longer visible
        if (intent.getAction().equals("notification_cancelled")) {
            Log.d(TAG, "Notification dismissed");
            // A value of -1 means the intent carried no event id, so nothing is changed.
            int intent_id = intent.getIntExtra("FromNotificationEvent", -1);
            if (intent_id != -1) {
                Log.i(TAG, "Notification " + intent_id + " From Jalvanex dismissed");
                ArrayList<MTNotificationEvent> events = MTUtils.getInstance().getNotificationEvents(MTUtils.getInstance().getCurrentSite());
                // The loop does not stop at the first match, so every event with that id is
                // updated. Only the current site's events are searched.
                for (int j = 0; j < events.size(); j++) {
                    MTNotificationEvent noti = events.get(j);
                    if (noti.getId() == intent_id) {
                        noti.setVisible(false);
                        noti.setViewed(true);
                        noti.setRead(false);

                        MTUtils.getInstance().addNotificationEvent(noti);

                        Log.i(TAG, "The Notification event   " + intent_id + " has been removed");
                    }
                }
            }
        }


    }
}
