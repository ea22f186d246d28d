/*
 * Wraps the stamp-reading base view so that a host screen can start a NECStampService and receive
 * its results through OnNECStampViewCallbackListener. onStartService must run before any stamp is
 * read, because onStamp forwards the read parameters to the service it creates. The service's two
 * callbacks are relayed unchanged to the listener. Error and message toasts are shown only while
 * the active flag set through onSetIsActive is true.
 */
package jp.gartador.zipangu.fragment.necstamp;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.Toast;

import com.nortadex.echosdk.EchossLayout;
import com.nortadex.echosdk.StampBaseView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class NECStampView extends StampBaseView {

	public interface OnNECStampViewCallbackListener{
		void onInitResult(boolean result);
		void onPushStampResult(String resCd, boolean result);
	}

	/**
	 * Set by onStartService. The service callbacks read this field when they fire, so after a
	 * later onStartService call, results from an earlier service also go to the newest listener.
	 */
	protected OnNECStampViewCallbackListener 	listener;

	/**
	 * False until onSetIsActive(true) is called, so toasts from onError and onMessage are dropped
	 * by default.
	 */
	private boolean isActive;

	public NECStampView(Context context) {
		super(context);
	}
	public NECStampView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public NECStampView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	/**
	 * Created in onStartService; onStamp uses it, so that call must come first.
	 */
	NECStampService necStampService;

	public boolean onStartService(final FragmentActivity activity, OnNECStampViewCallbackListener listener){
		this.listener = listener;

		necStampService = new NECStampService(activity, new NECStampService.OnNECStampServiceCallbackListener(){

			@Override
			public void onNECServiceResult(boolean result) {
				NECStampView.this.listener.onInitResult(result);

			}

			@Override
			public void onStampResult(String resCd, boolean result) {
				NECStampView.this.listener.onPushStampResult(resCd, result);
			}
		});
		return necStampService.onStartService();
	}

	@Override
	public void onStamp(ArrayList<NameValuePair> listParams) {
        // Joins the pairs as name=value separated by &, in list order and without encoding. For
        // [(a,1),(b,2)] the result is a=1&b=2, and an empty list sends an empty string.
        String param = "";
        for (int i =0; i< listParams.size(); i++){
            NameValuePair value = listParams.get(i);
            if (i == 0){
                param = param + value.getName() + "=" + value.getValue();
            }else{
                param = param + "&" + value.getName() + "=" + value.getValue();
            }
        }
        necStampService.onCheckPushStamp(param);

		// The Handler binds to the looper of the thread running onStamp, so the delayed runnable
		// runs on that same thread.
		Handler handler = new Handler();
		final Runnable runnable =new Runnable() {
			@Override
			public void run() {
				// スタンプエフェクト終了
				stopStampingEffect(new EchossLayout.StampEffectListener() {
					@Override
					public void finishedStampingEffect() { }
				});
			}
		};
		// stop the stamping effect two seconds after the stamp was read
		handler.postDelayed(runnable, 2000);
	}

	@Override
	public void onError(String errorNo, String errorMsg) {
		if (isActive){
			Toast.makeText(getContext(), "[" + errorNo + "]" + errorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onLogData(String string) {
	}

	public void onMessage(String msg){
		if (isActive){
			Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	public void onSetIsActive(boolean active){
		isActive = active;
	}
}
