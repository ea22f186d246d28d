/*
 * Schedules and handles reminder alarms for reservations. setNotification rebuilds the static
 * alert_time list through get_settime and add_time, with one entry at 20:00 on the day before each
 * reservation that falls after today. It then cancels earlier alarms with cancelNotification and
 * sets one broadcast alarm for each future time, using request codes that count up from 0. When an
 * alarm arrives, onReceive shows a notification if the current hour is 20, wakes the screen
 * briefly and, if the app is not running, opens a dialog activity. The intents built in
 * setNotification and cancelNotification share the same component and the action "ALARM ACTION",
 * so their PendingIntents match.
 */
package jp.gartador.zipangu.common.method;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.data.ReserveDataList;
import jp.gartador.zipangu.network.service.SleepAlertDialogActivity;

public class ReceiveActivity extends BroadcastReceiver {

	private static final int HOUR = 20;
	private static final int MINUTE = 0;
	private static final int SECOND = 0;
	static String TAG = "ReceiveActivity";
	/**
	 * This list is shared by setNotification, get_settime and add_time, and holds alarm times in
	 * milliseconds since the epoch.
	 */
	static ArrayList<Long> alert_time = new ArrayList<Long>();

	/*
	 * 設定した予定が近いときに予定が近いことを知らせる。
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		
		// Any action other than boot completion is handled as a reminder alarm.
		if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            @SuppressWarnings("deprecation")
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PalletBiz");
            // Held only while this receiver runs: released before it returns.
            wl.acquire();
            wl.release();

        } else {
        	push_alert(ctx);
        	
        	PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			@SuppressWarnings("deprecation")
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "PalletBiz");
			// The timeout releases the lock after 1500 ms, and ON_AFTER_RELEASE keeps the screen
			// on a little longer after that.
			wl.acquire(1500);
        	
        	//　アプリ未起動時
			if (!RootActivityImpl.boot_app) {
				String mes = ctx.getString(R.string.notice_mes);
	        	
				Intent dialogIntent = new Intent(ctx, SleepAlertDialogActivity.class);
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
				// receiver's context rather than from an activity.
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				dialogIntent.setType("notification");
				dialogIntent.putExtra("message", mes);
				ctx.startActivity(dialogIntent);
			}

        }
	}
	
	/*
	 * アラームを設定
	 */
	public static void setNotification(RootActivityImpl root) {

		Log.d(TAG, "setNotification");
		System.out.println("setNotification");

		Intent intent = new Intent(root, ReceiveActivity.class);

		intent.setAction("ALARM ACTION");
		
		// The list is static, so without this clear, times from the previous call would be
		// scheduled again.
		if (alert_time != null && alert_time.size()>0) {
			alert_time.clear();
			alert_time = new ArrayList<Long>();
		}
		get_settime(root);
		// Latest first: the alarms that have gone off are then always the highest request codes,
		// so cancelNotification, which stops at the first code without an alarm, reaches all the rest.
		Collections.sort(alert_time, Collections.reverseOrder());
		
		AlarmManager am = (AlarmManager)root.getSystemService(Context.ALARM_SERVICE);

		// 前のアラームをキャンセルする
		cancelNotification(root);
		int code = 0;
		for (long time:alert_time) {
			// Past times, such as 20:00 today for a reservation tomorrow once that hour has
			// passed, are skipped and take no request code. This keeps the codes in use contiguous
			// from 0.
			if (time >= System.currentTimeMillis()) {
				Log.d(TAG, "reserve " + String.valueOf(time));
		        // 設定時刻にタイマーを設定する
				Log.d(TAG, "System " + String.valueOf(System.currentTimeMillis()));
				
				// Each alarm has its own request code, so it does not replace the one set before.
				am.set(AlarmManager.RTC, time, PendingIntent.getBroadcast(root, code++, intent, 0));
			}
		}
	}
	
	public static void cancelNotification(Context ctx) {

		Intent intent = new Intent(ctx, ReceiveActivity.class);
		intent.setAction("ALARM ACTION");
		PendingIntent sender;
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		
		// 予定ごとのアラーム（リクエストコード0から順）をすべてキャンセルする
		for (int code = 0; (sender = PendingIntent.getBroadcast(ctx, code, intent, PendingIntent.FLAG_NO_CREATE)) != null; code++) {
			am.cancel(sender);
			// Cancelling the PendingIntent itself, and not only the alarm, is what makes
			// FLAG_NO_CREATE return null for this code the next time.
			sender.cancel();
		}
	}
	
	/*
	 * 現在の時間を取得して20時であれば通知を表示
	 */
	private void push_alert(Context ctx) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		//　設定された時間になれば
		if (calendar.get(Calendar.HOUR_OF_DAY) == HOUR) {
			Log.d(TAG, String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
				
				String title = ctx.getString(R.string.app_name) +"より";
				String mes = ctx.getString(R.string.notice_mes);

				Intent _intent = new Intent(ctx, RootActivityImpl.class);

				PendingIntent contentIntent = PendingIntent.getActivity(
						ctx, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				Bitmap largeIcon = BitmapFactory.decodeResource(
						ctx.getResources(), R.drawable.icon);

				//　v4のNotification
				NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

				builder.setContentIntent(contentIntent);
				//　設定後にステータスバーに表示されるメッセージ
				builder.setTicker(title);
				//　スモールアイコン
				builder.setSmallIcon(R.drawable.info_icon);
				//　見出し
				builder.setContentTitle(title);
				//　テキスト
				builder.setContentText(mes);
				builder.setLargeIcon(largeIcon);
				builder.setWhen(System.currentTimeMillis());
				//　サウンドとライト
				builder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS);
				//　Notificationステータスバーから消す
				builder.setAutoCancel(true);

				NotificationManager manager =
						(NotificationManager)ctx.getSystemService(
								Context.NOTIFICATION_SERVICE);

				// The id is always 0, so each new notification replaces any that is still shown.
				manager.notify(0, builder.getNotification());
		}
	}
	
	/*
	 * 今日より後の予定の前日20時をアラーム時刻として登録する。
	 * 予定がなければ-1を返す。
	 */
	private static long get_settime(RootActivityImpl root) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DATE);

		//　予定がなければ
		if (RootActivityImpl.reserve_list.getReserve_Data() == null ||
				RootActivityImpl.reserve_list.getReserve_Data().isEmpty() ||
				RootActivityImpl.reserve_list.getReserve_Data().size() == 0) {
			return -1;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		//　予定を調べる
		for (ReserveDataList.ReserveData reserve:RootActivityImpl.reserve_list.getReserve_Data()) {
			//　削除済みでなく管理用でない予定か
			if (!reserve.getReserve_Delete() && !reserve.getReserve_Type().equals("manage")) {
				//　予定日
				String[] dates = sdf.format(reserve.getResreve_Date()).split("/");

				//　年調査
				if (year < Integer.valueOf(dates[0])) {
					add_time(dates[0],dates[1],dates[2]);
				}
				else if (year <= Integer.valueOf(dates[0])) {
					//　月調査
					if (month < Integer.valueOf(dates[1])) {
						add_time(dates[0],dates[1],dates[2]);
					}
					else if (month <= Integer.valueOf(dates[1])) {
						//　日調査
						if (day < Integer.valueOf(dates[2])) {
							add_time(dates[0],dates[1],dates[2]);
						}
					}
				}
			}
		}
		
		return (calendar.getTimeInMillis() < System.currentTimeMillis()) ? -1 : calendar.getTimeInMillis();
	}
	
	private static void add_time(String year,String month , String day) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.YEAR, Integer.valueOf(year));
		calendar.set(Calendar.MONTH, Integer.valueOf(month)-1);
		// The day is moved back by one. Calendar is lenient by default, so for a reservation on
		// the 1st, day 0 rolls back to the last day of the previous month.
		calendar.set(Calendar.DATE, Integer.valueOf(day)-1);
		
		calendar.set(Calendar.HOUR_OF_DAY, HOUR);
		calendar.set(Calendar.MINUTE, MINUTE);
		calendar.set(Calendar.SECOND, SECOND);
		
		// The logged day is the plain number minus one, so it reads 0 for the 1st rather than the
		// rolled-back date.
		Log.d(TAG, year+"/"+month+"/"+String.valueOf(Integer.valueOf(day)-1)+" "+HOUR+":00");
		// Seconds are set to 0, but milliseconds keep the value from the current time.
		alert_time.add(calendar.getTimeInMillis());
	}
}
