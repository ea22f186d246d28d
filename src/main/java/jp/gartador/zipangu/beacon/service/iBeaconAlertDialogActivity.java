/*
 * Shows a notice dialog over the lock screen that cannot be cancelled by touching outside it. Its
 * text comes from the "message" extra and a beacon id from the "uuid" extra. Choosing 開く starts
 * RootActivityImpl in a new task with that id under the "UUID" key; choosing 閉じる finishes the
 * activity. onCreate disables the keyguard through the klock field and onDestroy re-enables it, so
 * onCreate has to have run before onDestroy. When the running activity receives another intent of
 * type "notification", onNewIntent shows a fresh dialog for it.
 */
package jp.gartador.zipangu.beacon.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {

	String TAG = "iBeaconAlertDialogActivity";
	boolean isOpen;
	// onCreate で解除したキーガード（onDestroy で戻す）
	KeyguardManager.KeyguardLock klock;
	public iBeaconAlertDialogActivity() {
		super();
		isOpen = false;
	}
	
	/** 
	 * アクティビティ表示後、別のものが表示された場合 
	 * onCreate()ではなく、こっちが呼ばれる 
	 */ 
	@Override 
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent); 

		Log.d(TAG,"onNewIntent");
		String text;
		String uuid;
		// このActivityを呼んだインテントを確認する
		String intentType = intent.getType(); 

		// API 13 未満だと、KEYGUARD_SERVICEでロック解除
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {

			KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);

			// This lock is a local variable, separate from the klock field that onDestroy
			// re-enables.
			KeyguardManager.KeyguardLock klock = keyguardManager.newKeyguardLock("PalletBiz");
			klock.disableKeyguard();

		} else {

			// API 13 以上では、FLAG_SHOW_WHEN_LOCKED を設定
			Window win = getWindow(); 
			// Unlike onCreate, only FLAG_SHOW_WHEN_LOCKED is set here, so the window appears above
			// the lock screen without dismissing it.
			win.setFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		} 

		// 通知から起動した場合はダイアログを表示する
		if ( intentType != null && intentType.equals("notification") ) { 

			// Lower-case "uuid" is the key iBeaconReciever writes; the value is passed on to
			// RootActivityImpl under upper-case "UUID".
			text = intent.getStringExtra("message"); 
			uuid = intent.getStringExtra("uuid"); 
			new AlertDialog.Builder(this)
			.setTitle("お知らせ")
			.setMessage(text)
			.setIcon(R.drawable.info_icon)
			// 表示ボタンを設定
			.setPositiveButton("開く", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) { 
					Intent rootIntent = new Intent(iBeaconAlertDialogActivity.this,RootActivityImpl.class);
					rootIntent.putExtra("UUID",uuid);
					rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(rootIntent);
				} 
			})
			// 閉じるボタンを設定
			.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { 
					// アクティビティを終了させる
					finish(); 
				} 
			}).show().setCancelable(false); // ダイアログ領域外をタッチしてもキャンセル不可

		} 

	} 

	@Override 
	public void onAttachedToWindow() {
		Log.v("alert", "onAttach");
	} 

	protected void onCreate(Bundle savedInstanceState) {
		
		Log.v("alert", "wake");
		super.onCreate(savedInstanceState);

		// Both branches store the lock in klock, so onDestroy has a lock to re-enable once this
		// method has run.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext()
					.getSystemService(Context.KEYGUARD_SERVICE);
			klock = keyguardManager
					.newKeyguardLock("PalletBiz");
			klock.disableKeyguard();
		} else {
			// On API 13 and above, the window flags both show over and dismiss the keyguard, and
			// the keyguard lock is also disabled until onDestroy.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext()
					.getSystemService(Context.KEYGUARD_SERVICE);
			klock = keyguardManager
					.newKeyguardLock("PalletBiz");
			klock.disableKeyguard();
		}		

		// Unlike onNewIntent, no intent type is checked here, so every launch of the activity
		// shows the dialog.
		Intent intent = getIntent();

		String text = intent.getStringExtra("message");
		String uuid = intent.getStringExtra("uuid");

		new AlertDialog.Builder(this)
		.setTitle("お知らせ")
		.setMessage(text)
		.setIcon(R.drawable.info_icon)
		// 開くボタンを設定
		.setPositiveButton("開く", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) { 
				isOpen = true;
				Intent rootIntent = new Intent(iBeaconAlertDialogActivity.this,RootActivityImpl.class);
				rootIntent.putExtra("UUID",uuid);
				rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(rootIntent);
			} 
		})
		// 閉じるボタンを設定
		.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) { 
				isOpen = true;
				// アクティビティを終了させる
				finish(); 
			} 
		}).show().setCancelable(false); // ダイアログ領域外をタッチしてもキャンセル不可
	}

	@Override
	protected void onDestroy() {
		// 解除したキーガードを戻す
		klock.reenableKeyguard();
		super.onDestroy();
	}

}
