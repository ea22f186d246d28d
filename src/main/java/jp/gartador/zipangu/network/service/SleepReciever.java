/*
 * Turns a received broadcast into a launch of SleepAlertDialogActivity, copying its "message"
 * extra and typing the intent "notification" so that onNewIntent shows the alert.
 */
package jp.gartador.zipangu.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SleepReciever extends BroadcastReceiver {
	
	

    @Override
    public void onReceive(Context context, Intent intent) {
        String txt = intent.getStringExtra("message");
        
        Intent dialogIntent = new Intent(context, SleepAlertDialogActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A receiver's context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.setType("notification");
        dialogIntent.putExtra("message", txt);
        context.startActivity(dialogIntent);
    }

}
