/*
 * Turns the message and UUID of a received broadcast into a launch of iBeaconAlertDialogActivity
 * as a new task with type "notification". The UUID is copied under the lower-case "uuid" key that
 * the activity reads.
 */
package jp.gartador.zipangu.beacon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class iBeaconReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		String txt = intent.getStringExtra("message");
		String uuid = intent.getStringExtra("UUID");

		Intent dialogIntent = new Intent(context, iBeaconAlertDialogActivity.class);
		// 新規タスクとして起動する
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		// NEW_TASK is needed because the Context a receiver gets is not an Activity.
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		dialogIntent.setType("notification");
		dialogIntent.putExtra("message", txt);
		dialogIntent.putExtra("uuid", uuid);

		context.startActivity(dialogIntent);

	}

}
