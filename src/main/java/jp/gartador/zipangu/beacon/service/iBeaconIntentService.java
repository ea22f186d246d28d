/*
 * Turns a received message into a system notification and then re-broadcasts it inside the app.
 * onHandleIntent reads "message" and "UUID" from the extras. It posts a notification whose tap
 * opens RootActivityImpl with type "notification" and with the title, close-button label and
 * message as extras. It then sends a package-restricted broadcast carrying the message and UUID,
 * and finally passes the intent to GcmBroadcastReceiver.completeWakefulIntent.
 */
package jp.gartador.zipangu.beacon.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.network.service.GcmBroadcastReceiver;

public class iBeaconIntentService extends IntentService {

	private static final String TAG = "iBeaconIntentService";
	private Notification notification;
	private NotificationManager nm;

	/**
	 * コンストラクタ
	 */
	public iBeaconIntentService() {
		// This name only labels the IntentService worker thread.
		super("GcmSleepIntentService");
	}

	/**
	 * intentServiceの実処理
	 * 受信メッセージをNotification出力
	 */
	@Override
	protected void onHandleIntent(Intent data) {
		Bundle extras = data.getExtras();

		String text =  extras.getString("message");
		String uuid = extras.getString("UUID");

		// リソースを取得
		Resources resource = getResources();

		// 通知タイトルを作成
		String title = resource.getString(R.string.dialog_notification_title);
		String btn = resource.getString(R.string.dialog_button_close);

		// Intentを作成
		Intent i = new Intent( getApplicationContext(),RootActivityImpl.class );

		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		i.setType("notification");
		i.putExtra("title", title);
		i.putExtra("button", btn);
		i.putExtra("message", text);

		// Every notification uses the same id, so a new message replaces the one still shown
		// rather than adding another.
		int no=R.string.app_name;// IDを決める
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so a tap opens the latest message.
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);// 同じのをPendingIntentで囲って

		String app_name = getResources().getString(R.string.app_name)+ "より";
		String tickerString = app_name+ "お知らせ";

		Notification.Builder notificationBuilder = new Notification.Builder(
				getApplicationContext()).setContentIntent(pi)
				.setSmallIcon(R.drawable.info_icon)
				.setTicker(tickerString)
				.setContentTitle(app_name)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setOngoing(false);

		notification = notificationBuilder.build();
		
		// Pattern in milliseconds: no delay, vibrate 100, pause 300, vibrate 1000.
		notification.vibrate = new long[] 
	            {0,100,300,1000};
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// 通知の表示
		nm.notify(no, notification);

		// 受信内容をブロードキャストする
    	Intent broadcast = new Intent();
		broadcast.putExtra("message", text);
		broadcast.putExtra("UUID", uuid);

		broadcast.setAction(getPackageName() + ".ibeacon.recieve");
		// setPackage limits delivery to receivers inside this app.
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);

		GcmBroadcastReceiver.completeWakefulIntent(data);
	}

}
