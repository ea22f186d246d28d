/*
 * Scans for Bluetooth LE advertisements on a background thread and forwards each parsed beacon to
 * every remote client that registered a callback. onCreate starts an iBeaconThread that repeats a
 * cycle of scanning for before_interval ms, stopping, and pausing for after_interval ms. Each scan
 * result goes through iBeaconParser to onCallback, which calls getBeacon on the registered
 * iBeaconServiceCallback list. Clients get the registration Binder from onBind only when they bind
 * with the iBeaconServiceInterface class name as the action. onDestroy ends the loop by clearing
 * isRunnable.
 */
package jp.gartador.zipangu.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import jp.gartador.zipangu.beacon.accessor.iBeaconParser;
import jp.gartador.zipangu.beacon.data.iBeaconData;

public class iBeaconService extends Service{

	private String TAG = "iBeaconService";
	/**
	 * Milliseconds: each cycle scans for 2000 and then waits 5000, so beacons are listened for
	 * about 2 s out of every 7 s.
	 */
	final long before_interval = 2000;
	final long after_interval = 5000;

	public class iBeaconThread implements Runnable {
		private BluetoothAdapter mBluetoothAdapter = null;
		private ArrayList<iBeaconData> bDatas;
		/**
		 * volatile so that the false written by onDestroy on the main thread is seen by the
		 * scanning thread.
		 */
		private volatile boolean isRunnable = true;

		/**
		 * Leaves the adapter null; run then asks bluetoothManager for it on each cycle until one
		 * is returned.
		 */
		public iBeaconThread(){
			Toast.makeText(iBeaconService.this, "set beacon", Toast.LENGTH_LONG).show();
		}
		private iBeaconThread(BluetoothAdapter _mBluetoothAdapter){
			mBluetoothAdapter = _mBluetoothAdapter;
			bDatas = new ArrayList<iBeaconData>();

		}
		@Override
		public void run() {

			// The loop ends after the current cycle once onDestroy clears isRunnable.
			while(isRunnable){
				if(isRunnable){
					try {
						// A null adapter is fetched again on each cycle, so scanning starts once
						// the manager returns one.
						if(mBluetoothAdapter == null){
							mBluetoothAdapter=bluetoothManager.getAdapter();
						}
						if(mBluetoothAdapter!=null){
							if(mBluetoothAdapter.isEnabled()){
								// When startLeScan returns false the scan did not start. The
								// failure toast is then posted to the main thread, because a Toast
								// needs a Looper, and the loop tries again at once.
								if(mBluetoothAdapter.startLeScan(mLeScanCallback)){
									// スキャンしてから停止し、次のスキャンまで待つ
									Thread.sleep(before_interval);
									mBluetoothAdapter.stopLeScan(mLeScanCallback);

									// An interrupt during the pause only cuts the wait short; the
									// loop keeps running.
									try {
										Thread.sleep(after_interval);
									} catch (InterruptedException ee) {
										ee.printStackTrace();
									}
								} else {
									Handler mainThreadHandler = new Handler(Looper.getMainLooper());

									mainThreadHandler.post(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(iBeaconService.this, "failed", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

			@Override
			public void onLeScan(BluetoothDevice device, int rssi,
					byte[] scanRecord) {

				iBeaconParser parse = new iBeaconParser();

				// The result is used directly, so this relies on Parse returning an object for
				// every scan record.
				iBeaconData dat = parse.Parse(scanRecord);


				// The signal strength measured by this scan goes out as rssi, and the value the
				// parser reads from the record goes out as txPower.
				onCallback(dat.getUuid(), dat.getMajor(), dat.getMinor(), rssi, dat.getRssi());
			}

		};
	}

	BluetoothManager bluetoothManager;
	// The running scan, stopped in onDestroy.
	private iBeaconThread ibeacon;

	/**
	 * Both methods hand the callback to the RemoteCallbackList. It matches entries by their
	 * Binder, so an unregister arriving with a different proxy for the same client still removes
	 * it.
	 */
	private iBeaconServiceInterface.Stub ibs = new iBeaconServiceInterface.Stub() {

		@Override
		public void registerCallback(iBeaconServiceCallback cb) throws RemoteException {
			callbacks.register(cb);
		}

		@Override
		public void unregisterCallback(iBeaconServiceCallback cb) throws RemoteException {
			callbacks.unregister(cb);
		}
	};

	/**
	 * iBeaconServiceCallbackオブジェクトのリスト
	 */
	private final RemoteCallbackList<iBeaconServiceCallback> callbacks
	= new RemoteCallbackList<iBeaconServiceCallback>();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG,"onCreate");
		bluetoothManager =(BluetoothManager)getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

		ibeacon = new iBeaconThread(mBluetoothAdapter);
		// onCreate starts the scanning thread; onStartCommand starts one only when none runs.
		Thread thread = new Thread(ibeacon);
		thread.start();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"onStartCommand");
		// The first call after onCreate finds a running thread and starts nothing; a new thread
		// starts only after isRunnable was cleared.
		if(ibeacon == null || !ibeacon.isRunnable){
			bluetoothManager =(BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

			ibeacon = new iBeaconThread(mBluetoothAdapter);
			Thread thread = new Thread(ibeacon);
			thread.start();
		}

		// START_STICKY asks the system to restart the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent){
		// Returning null for any other action gives that client no interface.
		return iBeaconServiceInterface.class.getName().equals(intent.getAction()) ? ibs : null;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// ibeacon is set here because onCreate assigns it before any other lifecycle call.
		ibeacon.isRunnable = false;
	}

	/**
	 * beginBroadcast must always be paired with finishBroadcast. A second beginBroadcast before
	 * the finish throws, so scan callbacks arriving together wait for each other here.
	 */
	private synchronized void onCallback(String uuid, String major, String minor, int rssi, int txPower) {
		// Broadcastを開始
		final int N = callbacks.beginBroadcast();
		// 登録された全クライアントへコールバック
		for( int i = 0; i < N; i++ ){

			// A RemoteException from a client that has gone away is ignored, so the remaining
			// clients still receive the beacon.
			try {
				// コールバックの呼び出し
				callbacks.getBroadcastItem(i).getBeacon(uuid, major, minor, rssi, txPower);
			} catch (RemoteException e) {
				// 呼び出せなかったクライアントは無視する
			}

		}

		// Broadcastを終了
		callbacks.finishBroadcast();
	}
}
