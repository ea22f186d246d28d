/*
 * Builds a status-bar notification from a push that GcmBroadcastReceiver forwards while
 * RootActivityImpl.boot_app is set. The "message" and "push_messages_id" extras, together with a
 * title and button text from resources, go into a PendingIntent that opens RootActivityImpl. The
 * message text is also broadcast with an action ending in ".alertstart.recieve". At the end, the
 * wake lock taken by startWakefulService is released through completeWakefulIntent.
 */
package jp.gartador.zipangu.network.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;

/**
 * GCMのプッシュ通知を受信し、通知ステータスバーに表示する
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";

    /**
     * These only hold the last manager and notification; each call of onHandleIntent replaces
     * both.
     */
    private NotificationManager nm;
    private Notification notification;

    // --- コンストラクタ ---
    public GcmIntentService() {

        // ワーカースレッドにつけるスレッド名を設定します。
        super("GcmIntentService");
    }

    /**
     * IntentService runs this on its single worker thread, one intent at a time, away from the UI
     * thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            // If there are no extras, the isEmpty call below throws, and the catch at the end
            // swallows the exception.
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                /**
                 * Filter messages based on message type. Since it is likely that
                 * GCM will be extended in the future with new message types,
                 * just ignore any message types you're not interested in, or
                 * that you don't recognize. *
                 */
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
                }
            }

            // This is null when the push has no "message", and the notification then shows no
            // content text.
            String text = extras.getString("message");
            String id = extras.getString("push_messages_id");
            Resources resource = getResources();
            String title = resource.getString(R.string.dialog_notification_title);
            String btn = resource.getString(R.string.dialog_button_close);

            //お知らせ開く時に呼び出し
            Intent rootIntent = new Intent(getApplicationContext(), RootActivityImpl.class);
            // Together with NEW_TASK, CLEAR_TOP brings an existing RootActivityImpl to the top of
            // its task and closes any activities above it.
            rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            rootIntent.setType("notification");
            rootIntent.putExtra("title", title);
            rootIntent.putExtra("button", btn);
            rootIntent.putExtra("message", text);
            rootIntent.putExtra("push_messages_id", id);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and overwrites
            // its extras, so it always carries the latest message and id.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, rootIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The title and the ticker are both the app name with a fixed Japanese suffix; the
            // ticker then adds "お知らせ" as well.
            String tickerText = resource.getString(R.string.app_name)
                    + "より";
            String contentTitle = tickerText;
            String contentText = text;
            String ticker = tickerText + "お知らせ";

            Notification.Builder notificationBuilder;

            notificationBuilder = new Notification.Builder(getApplicationContext())
                    .setContentIntent(pendingIntent).setSmallIcon(getNotificationIcon())
                    .setTicker(ticker).setContentTitle(contentTitle)
                    .setContentText(contentText).setWhen(System.currentTimeMillis())
                    .setOngoing(false).setAutoCancel(true);

            //バイブ１longbit目スタート時間、２longbit目放置時間、３longbit目バイブ時間
            long[] vibrate_ptn = {0, 100, 300, 1000};
            // 通知です。
            notification = notificationBuilder.build();

            // Android reads this array as: wait 0 ms, vibrate 100 ms, pause 300 ms, vibrate 1000
            // ms. It is set on the built object because the builder chain above sets no vibration
            // pattern.
            notification.vibrate = vibrate_ptn;

            //LED設定
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            // The notify call below uses the fixed id R.string.app_name, so each new push replaces
            // the previous notification instead of adding another.
            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // ステータスバーに表示されたアイコンを選択したときに
            // Activity起動、ステータスバーの表示の消去などを行います。
            nm.notify(R.string.app_name, notification);

            //詳細画面を呼び出す
            Intent Views = new Intent();
            // An implicit broadcast whose action is the package name plus ".alertstart.recieve";
            // any receiver registered for that action gets the message text.
            Views.putExtra("message", text);
            Views.setAction(getPackageName() + ".alertstart.recieve");
            sendBroadcast(Views);

            //TODO GCM WakeLock kills Illegal State Exception関係　逆に、スリープさせるWakeLock解除処理
            //端末がスリープ状態であっても継続的に動作させたい場合に使用したWakeLockの解除
            //WakefulBroadcastReceiverから起動された場合、CPUをスリープすることなく ¥
            // サービスを実行し続けます。サービスの処理が完了したら、CPUをスリープさせることができます
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        } catch (Exception e) {
            // Errors are printed and the intent is dropped.
            e.printStackTrace();
        }
    }

    /**
     * Adds nothing to IntentService's own teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Notificationに設定するアイコンを指定します
     */
    private int getNotificationIcon() {
        // The SDK check picks the drawable at run time, so both resources must exist in every
        // build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.info_icon_transfer;
        } else {
            return R.drawable.info_icon;
        }
    }


}
