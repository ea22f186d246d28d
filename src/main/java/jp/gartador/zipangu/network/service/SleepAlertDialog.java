/*
 * Shows a dialog with the "message" argument and two buttons: one starts RootActivityImpl in a new
 * task, and the other finishes the hosting activity. The host activity is also finished whenever
 * this fragment stops, so the dialog and its host close together.
 */
package jp.gartador.zipangu.network.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;

/**
 * 通知関係のクラス。
 */
public class SleepAlertDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // 値の受け渡しを行う
        Log.v("SleepAlert ", "wake");
        // The arguments must contain a "message" entry before the dialog is shown. If no arguments
        // are set, bundle is null and getString throws.
        Bundle bundle = getArguments();
        String title = "お知らせ";

        String mes = bundle.getString("message");

// Activityを引数にして、ダイアログを構築する
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Dialog dialog = builder
                .setTitle(title)
                .setMessage(mes)
                .setIcon(R.drawable.info_icon)
                .setPositiveButton("開く", new DialogInterface.OnClickListener() {
                    // Starts RootActivityImpl without any extras, so the message text is not
                    // passed on.
                    @Override

                    //詳細画面を呼び出す
                    public void onClick(DialogInterface dialog, int id) {
                        Intent rootIntent = new Intent(getActivity(), RootActivityImpl.class);
                        rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(rootIntent);
                    }
                })
                .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    // Finishes only the host activity; the dialog closes along with it.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 終了させるために、ActivityのfinishメソッドをKillする
                        getActivity().finish();
                    }
                }).create();

        // ダイアログの外側をタッチしたら、閉じるようにしたい場合はtrue。ダイアログ表示外タッチで終了させない場合はfalseを指定
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }


    /**
     * Runs whenever the fragment stops, including when the app goes to the background, so the host
     * activity is finished then as well.
     */
    @Override
    public void onStop() {
        super.onStop();
        getActivity().finish();
    }
}
