/*
 * Shows a continuous QR scanner and turns each accepted code into a stamp id, which is sent to the
 * hosting activity as a qrcode_stamp event. onCreate shows a spinner, and onCreateView inflates
 * the layout once and starts a thread whose run only posts do_layout back to the main looper.
 * do_layout wires the scanner and torch button and starts scanning, and then the spinner is
 * hidden. The isBarcodeActive flag pairs each resume of the scanner with onPause, and isReading
 * lets only one scan be handled at a time.
 */
package jp.gartador.zipangu.fragment.qrcodecamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.common.fragment.AbstractCommonFragment;

public class QRCodeCameraFragment extends AbstractCommonFragment implements Runnable{

	FrameLayout 	root_view;
	RootActivityImpl root;

	private DecoratedBarcodeView mBarcodeView;
	private ImageButton mLightButton;

	/**
	 * True while the scanner has been resumed. It keeps setBarcodeViewActivate from resuming twice
	 * and is cleared in onPause.
	 */
	private boolean isBarcodeActive = false;
	/**
	 * Set on the first accepted scan. Only closing the invalid-code dialog clears it, so once a
	 * valid id has been sent, later scans in this fragment are ignored.
	 */
	private boolean isReading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "QRCodeCameraFragment";		
		// Assumes the hosting activity is a RootActivityImpl; the cast fails otherwise.
		root = (RootActivityImpl)getActivity();
		root.show_spinner(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A reused root_view must be removed from its old parent before it is returned, or it
		// cannot be attached again. When no view exists yet, it is built, also when state is
		// restored.
		if(root_view != null){
			ViewGroup parent = (ViewGroup)root_view.getParent();
			if(parent != null){
				parent.removeView(root_view);
			}			

		}else{

			if(savedInstanceState == null || root_view == null){
				this.root_view = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_qrcode, null);
				Thread thread = new Thread(this);
				thread.start();

			}
		}
		
		return root_view;
	}

	@Override
	public void onResume() {
		super.onResume();
		//動画終了
		if(root != null){
			root.move_end();
			if(root.fragment_navigation != null){
				root.fragment_navigation.set_left(1);
				root.fragment_navigation.set_left_action(1);
				root.fragment_navigation.set_right(2);
				root.fragment_navigation.set_right_action(2);
			}
			if(root.fragment_footer != null){
				root.fragment_footer.set_selected(4);
				root.show_footer(false);
			}
		}
		// Before do_layout has run, mBarcodeView is still null and this does nothing; do_layout
		// then starts the scanner itself.
		setBarcodeViewActivate();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mBarcodeView != null){
			mBarcodeView.pause();
			isBarcodeActive = false;
		}
	}

	@Override
	public void onDestroy() {
		// Dropping root_view makes the next onCreateView inflate a fresh layout and run do_layout
		// again.
		if(root_view != null){
			root_view.removeAllViews();
			root_view = null;
		}
		super.onDestroy();
	}

	@Override
	public void run() {
		try{

			// Views may only be touched on the main thread, so the layout work is posted to the
			// main looper instead of running on this worker thread.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable(){
				public void run(){
					//生成処理(UI)
					do_layout();
					//インジケータークローズ
					root.show_spinner(false);
				}
			};
			mainHandler.post(myRunnable);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void do_layout(){
		//ZXing
		mBarcodeView = (DecoratedBarcodeView) root_view.findViewById(R.id.zxing_barcode_scanner);
		mBarcodeView.decodeContinuous(new BarcodeCallback() {
			@Override
			public void barcodeResult(BarcodeResult barcodeResult) {

				// 既読中はreturn
				if(!isReading){
					isReading = true;

					String resultStr = barcodeResult.getText();

					// QRCodeの種類を判別
					String qrcode_id = checkAppId(getActivity(),resultStr);

					// -1 is the marker checkAppId returns for a code that is not in the expected
					// form or belongs to another app.
					if(qrcode_id.equals("-1")){

						String title = getActivity().getResources().getString(R.string.dialog_error_title);
						String message = getActivity().getResources().getString(R.string.dialog_qrcode_exist_error);
						String btn = getActivity().getResources().getString(R.string.dialog_button_close);
						// The dialog is made non-cancelable, so the user must press the close
						// button, whose handler clears isReading and lets scans be handled again.
						new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(message)
								.setPositiveButton(
										btn,
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												isReading = false;
											}
										})
								.show()
								.setCancelable(false);

					}else{

						//QRコードのIDをActivity側に送る
						Bundle bundle = new Bundle();
						bundle.putString("QRCODE_ID", qrcode_id);
						listener.send_event(TAG, "qrcode_stamp", bundle);

					}
				}
			}

			@Override
			public void possibleResultPoints(List<ResultPoint> list) {

			}
		});

		//Light(フラッシュ)
		mLightButton = (ImageButton) root_view.findViewById(R.id.lightButton);
		mLightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's activated state mirrors the torch: if it is off the torch is turned
				// on, and the reverse, and then the state is flipped to match.
				if (mLightButton.isActivated()) {
					mBarcodeView.setTorchOff();
				} else {
					mBarcodeView.setTorchOn();
				}
				mLightButton.setActivated(!mLightButton.isActivated());
			}
		});

		setBarcodeViewActivate();
	}

	/**
	 * Resumes the scanner only if it exists and is not already running, so the calls from both
	 * onResume and do_layout start it once.
	 */
	private void setBarcodeViewActivate(){
		if(mBarcodeView != null){
			if(!isBarcodeActive){
				isBarcodeActive = true;
				mBarcodeView.resume();
			}
		}
	}

	/**
	 * QRCodeの種類を判別
	 */
	public static String checkAppId(FragmentActivity activity,String resultStr){

		// replacing "," with "."
		if (resultStr.contains(",")){
			resultStr = resultStr.replaceAll(",", ".");
		}
		// analyzing codes
		String[] results = resultStr.split("\\.");

		// String.split drops trailing empty parts. With an app id A, the input A,12 becomes A.12
		// and yields 12, while A. or a code without a dot yields a single part and returns -1.
		// Parts after the second are ignored.
		if(results.length < 2){
			return "-1";
		}else{
			// the first part must be this app's id; the second part is the stamp id
			String app_id = activity.getResources().getString(R.string.pallet_app_id);
			if(app_id.equals(results[0])){
				return results[1];
			}else{
				return "-1";
			}
		}
	}

}
