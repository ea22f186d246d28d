package com.nortadex.echosdk;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Base of the app's stamp view. When EchossLayout
 * accepts a stamp, the touch data is encrypted by EchossManager.encryptParams and handed to
 * onStamp as [version, s, p, c].
 */
public abstract class StampBaseView extends EchossLayout {

	public StampBaseView(Context context) {
		super(context);
	}

	/**
	 * The AttributeSet constructors let the view be inflated from layout XML.
	 */
	public StampBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StampBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 認証成功時、暗号化したスタンプ情報を受け取る。 */
	public abstract void onStamp(ArrayList<NameValuePair> params);

	@Override
	protected void onStampAccepted() {
		// The subclass gets only the list from encryptParams, which is built from the layout's
		// _touchFormData.
		onStamp(EchossManager.getInstance().encryptParams(_touchFormData));
	}
}
