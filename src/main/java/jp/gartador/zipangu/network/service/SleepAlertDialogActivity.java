/*
 * Shows a notice from the "message" extra as an alert over the lock screen. It does this when the
 * activity is created and when a running instance gets a new intent. Each path first gets past the
 * keyguard, using a KeyguardLock below Android 3.2 and window flags from then on. It then shows a
 * dialog that Back cannot dismiss: "開く" starts RootActivityImpl in a new task and "閉じる" finishes
 * this activity. onNewIntent shows the dialog only for intents typed "notification", as
 * SleepReciever sends them, while onCreate shows it on every launch.
 */
package jp.gartador.zipangu.network.service;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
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

public class SleepAlertDialogActivity extends FragmentActivity {
	
	
	String TAG = "SleepAlertDialogActivity";
	boolean isOpen = false;
	public SleepAlertDialogActivity() {
		isOpen = false;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		
		
		// A launch without setType gives a null type here, and the null check below then skips the
		// dialog.
		String intentType = intent.getType();
		
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
				// 端末ロック状態を解除
				KeyguardManager km = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
				KeyguardLock keyLock = km.newKeyguardLock("PalletBiz");
				keyLock.disableKeyguard();
		}else{
			// ロック画面の上に表示
			Window win = getWindow();
			// With the value equal to the mask, setFlags turns on only FLAG_SHOW_WHEN_LOCKED;
			// unlike onCreate, it does not add FLAG_DISMISS_KEYGUARD.
			win.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		
		if ((intentType != null) && (intentType.equals("notification"))) {
			
			String text = intent.getStringExtra("message");
			
			//アラートダイアログ（直接発火の場合）
			new android.app.AlertDialog.Builder(this)
					.setTitle("お知らせ")
					.setMessage(text)
					.setIcon(R.drawable.info_icon)
					.setPositiveButton("開く", new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int id) {
							
								// This button starts the root screen but does not finish this
								// activity; only "閉じる" calls finish().
								Intent rootIntent = new Intent(SleepAlertDialogActivity.this, RootActivityImpl.class);
								rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(rootIntent);
							} })
					.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
										// "閉じる" ボタンのクリックイベント
										public void onClick(
												DialogInterface dialog, int which) {
											
											finish();
										}
										})
					.show().setCancelable(false);
			
			
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		Log.v("alert", "onAttach");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("alert", "wake");
		
		
		super.onCreate(savedInstanceState);
		
		

		
		// HONEYCOMB_MR2 is API 13, so older devices disable the keyguard through a KeyguardLock
		// and newer ones set window flags to dismiss it and show over it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
				// 端末ロック状態を解除
				KeyguardManager km = (KeyguardManager)this.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
				KeyguardLock keyLock = km.newKeyguardLock("PalletBiz");
				keyLock.disableKeyguard();
		}else{
			getWindow().addFlags(
                  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |  
                  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		

		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent, and that null goes to setMessage
		// as is.
		String text = intent.getStringExtra("message");
		
		//アラートダイアログ
		new android.app.AlertDialog.Builder(this)
				.setTitle("お知らせ")
				.setMessage(text)
				.setIcon(R.drawable.info_icon)
				.setPositiveButton("開く", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						isOpen = true;
						Intent rootIntent = new Intent(SleepAlertDialogActivity.this, RootActivityImpl.class);
						rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(rootIntent);
					} })
				.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
									// "閉じる" ボタンのクリックイベント
									public void onClick(
											DialogInterface dialog, int which) {
										isOpen = true;
										finish();
									}
									})
				.show().setCancelable(false);
		

	}
	
	
	

	
}
