/*
 * Receives a broadcast that carries a "message" extra and opens RootActivityImpl with that text,
 * using the type "notification".
 */
package jp.gartador.zipangu.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.gartador.zipangu.RootActivityImpl;

public class AlertStart extends BroadcastReceiver {

    /*
     * お知らせ受け取った時に発動します（このクラス限定で処理します）
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        String txt = intent.getStringExtra("message");

        //詳細画面を呼び出す
        Intent rootIntent = new Intent(context, RootActivityImpl.class);
        // A receiver context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rootIntent.setType("notification");
        rootIntent.putExtra("message", txt);
        context.startActivity(rootIntent);

    }
}
