package com.nortadex.echosdk;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.Display;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class SupportCompatibilityUtil {
	/**
	 * Read once at class load, because the running platform version does not change.
	 */
	private static int sdkVersion = Build.VERSION.SDK_INT;
	
//	setAlpha(ImageView) : ImageView에 대해 Alpha 값을 설정한다. 
//	API16 이상에서는 setImageAlpha로 alpha값 설정
	public static void setAlpha(ImageView imageView, final int alpha) {
		if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			imageView.setImageAlpha(alpha);
		} else {
			imageView.setAlpha(alpha);
		}
	}
	
//	getWidth(Display) : Display의 Width 값을 가져온다. 
//	(Note : API13 이상에서는 getWidth 메소드를 사용할 수 없다. 따라서 getSize(Point) 메소드를 사용한다.)
	public static int getWidth(Display display) {
		int x = 0;

		// Below API 13 this uses the older Display.getWidth, and from API 13 on it uses getSize.
		// Both give the display size in pixels.
		if (sdkVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
			x = display.getWidth();
		} else {
			android.graphics.Point size = new android.graphics.Point();
			display.getSize(size);
			x = size.x;
		}

		return x;
	}

//	getHeight(Display) : Display의 Height 값을 가져온다. 
//	(Note : API13 이상에서는 getHeight 메소드를 사용할 수 없다. 따라서 getSize(Point) 메소드를 사용한다.)
	public static int getHeight(Display display) {
		int y = 0;

		// Same split between API levels as getWidth, applied to the height.
		if (sdkVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
			y = display.getHeight();
		} else {
			android.graphics.Point size = new android.graphics.Point();
			display.getSize(size);
			y = size.y;
		}

		return y;
	}

}
