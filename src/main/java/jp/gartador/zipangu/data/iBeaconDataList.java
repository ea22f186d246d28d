/*
 * Parses beacon entries. Each start_param_set call for root appends an AppBeaconData, and every
 * later value goes into the newest one. Root values fill its own fields, and setting values fill
 * its nested AppBeaconSetting. Each entry creates its setting object up front, so
 * getiBeacon_Setting never returns null.
 */
package jp.gartador.zipangu.data;

import java.util.ArrayList;

import jp.gartador.zipangu.xml.XMLParser;

//ビーコン設定一覧パースクラス（BEACON_REQUEST の応答）
//各resourceの<setting>の値は要素"setting"で届く
public class iBeaconDataList extends XMLParser {
	public String TAG = "iBeaconDataList";

	private ArrayList<AppBeaconData> APP_BEACON_DATAS = new ArrayList<AppBeaconData>();

	@Override
	protected void start_param_set(String element) {
		if (element.equals("root")) {
			APP_BEACON_DATAS.add(new AppBeaconData());
		}
	}

	@Override
	protected void set_param(String element, String TAG, String param) {
		// Anything before the first root start, including setting values, is dropped.
		if (APP_BEACON_DATAS.size() == 0)
			return;
		AppBeaconData data = APP_BEACON_DATAS.get(APP_BEACON_DATAS.size() - 1);
		// A non-numeric id or image_id is caught and leaves that field at 0. uuid, major and minor
		// are stored as text without checks.
		try {
			if (element.equals("root")) {
				if (TAG.equals("id"))
					data.IBEACON_ID = Integer.valueOf(param);
				else if (TAG.equals("uuid"))
					data.IBEACON_UUID = param;
				else if (TAG.equals("major"))
					data.IBEACON_MAJOR = param;
				else if (TAG.equals("minor"))
					data.IBEACON_MINOR = param;
			} else if (element.equals("setting")) {
				// image_id is the only setting value kept; other tags under setting are ignored.
				if (TAG.equals("image_id"))
					data.IBEACON_SETTING.SETTING_IMAGE_ID = Integer.valueOf(param);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GET系関数
	 */
	public ArrayList<AppBeaconData> getApp_Beacon_Datas() {
		// Returns the internal list itself.
		return APP_BEACON_DATAS;
	}

	public class AppBeaconData {
		private int IBEACON_ID;
		private String IBEACON_UUID = "";
		private String IBEACON_MAJOR = "";
		private String IBEACON_MINOR = "";
		private AppBeaconSetting IBEACON_SETTING = new AppBeaconSetting();

		public int getiBeacon_ID() {
			return IBEACON_ID;
		}

		public String getiBeacon_UUID() {
			return IBEACON_UUID;
		}

		public String getiBeacon_Major() {
			return IBEACON_MAJOR;
		}

		public String getiBeacon_Minor() {
			return IBEACON_MINOR;
		}

		public AppBeaconSetting getiBeacon_Setting() {
			return IBEACON_SETTING;
		}
	}

	public class AppBeaconSetting {
		// スタンプ画像ID（0は指定なし）
		private int SETTING_IMAGE_ID = 0;

		public int getSetting_Image_ID() {
			return SETTING_IMAGE_ID;
		}
	}
}
