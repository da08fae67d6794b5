/*
 * Starts PlayerActivity whenever this receiver gets a broadcast. NEW_TASK is required when
 * starting an activity from a receiver's context.
 */
package com.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {

    public BootUpReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent theActivity = new Intent(context, PlayerActivity.class);
        theActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(theActivity);
    }
}
