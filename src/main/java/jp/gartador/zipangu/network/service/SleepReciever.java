package jp.gartador.zipangu.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SleepReciever extends BroadcastReceiver {
	
	

    @Override
    public void onReceive(Context context, Intent intent) {
        String txt = intent.getStringExtra("message");
        
        Intent ViewActivity = new Intent(context, SleepAlertDialogActivity.class);
        ViewActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ViewActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ViewActivity.setType("notification");
        ViewActivity.putExtra("message", txt);
        context.startActivity(ViewActivity);
    }

}
