/*
 * Parses one shop and its branches into the same class. Root values fill this object, and each
 * start_param_set call for branches appends a new ShopInfoData. Branch values then go into the
 * most recently appended branch through set_value. Branch objects get values only through
 * set_value here, so nothing adds to their own branch lists. Callers read everything through
 * getters, and getShop_Branch returns the live list.
 */
package jp.gartador.zipangu.data;

import java.util.ArrayList;

import jp.gartador.zipangu.xml.XMLParser;

//店舗情報パースクラス（BASE_REQUEST の応答）
//本店の値はrootの直下、枝店は<branches>の<resource>ごとに同じクラスで保持する
public class ShopInfoData extends XMLParser {
	public String TAG = "ShopInfoData";

	/**
	 * This stays 0 until a numeric id is parsed.
	 */
	private int SHOP_ID = 0;
	private String SHOP_NAME = "";
	private String SHOP_EXPLAIN = "";
	private String SHOP_POSTAL = "";
	private String SHOP_ADDRESS = "";
	private String SHOP_TELEPHONE = "";
	private String SHOP_OFFICE_HOURS = "";
	private String SHOP_HOLIDAY = "";
	// ホームページはnullでなければ行を出すので、値が無い間はnull
	private String SHOP_URL = null;
	private String SHOP_MAIL = "";
	private String SHOP_LINE_URL = "";
	private String SHOP_TWITTER_URL = "";
	private String SHOP_FB_URL = "";
	private String SHOP_BLOG_URL = "";
	/**
	 * Coordinates stay as text; nothing here checks or converts them.
	 */
	private String SHOP_LATITUDE = "";
	private String SHOP_LONGITUDE = "";
	private String SHOP_IMAGE_TARGET = "";

	// 枝店のリスト
	private ArrayList<ShopInfoData> SHOP_BRANCH = new ArrayList<ShopInfoData>();

	@Override
	protected void start_param_set(String element) {
		if (element.equals("branches")) {
			//新しい枝店を作成
			SHOP_BRANCH.add(new ShopInfoData());
		}
	}

	@Override
	protected void set_param(String element, String TAG, String param) {
		// Root values describe the main shop. Branch values that arrive before any branch has been
		// appended are dropped, and other elements are ignored.
		if (element.equals("root")) {
			set_value(TAG, param);
		} else if (element.equals("branches")) {
			// 最後に追加した枝店に値を設定する
			if (SHOP_BRANCH.size() > 0)
				SHOP_BRANCH.get(SHOP_BRANCH.size() - 1).set_value(TAG, param);
		}
	}

	private void set_value(String TAG, String param) {
		// Only the id tag can throw: a non-numeric id is caught and SHOP_ID keeps its previous
		// value. Unknown tags are ignored, and a repeated tag overwrites the earlier value.
		try {
			if (TAG.equals("id"))
				SHOP_ID = Integer.valueOf(param);
			else if (TAG.equals("name"))
				SHOP_NAME = param;
			else if (TAG.equals("explain"))
				SHOP_EXPLAIN = param;
			else if (TAG.equals("postal"))
				SHOP_POSTAL = param;
			else if (TAG.equals("address"))
				SHOP_ADDRESS = param;
			else if (TAG.equals("tel"))
				SHOP_TELEPHONE = param;
			else if (TAG.equals("office_hours"))
				SHOP_OFFICE_HOURS = param;
			else if (TAG.equals("holiday"))
				SHOP_HOLIDAY = param;
			else if (TAG.equals("url"))
				SHOP_URL = param;
			else if (TAG.equals("mail"))
				SHOP_MAIL = param;
			else if (TAG.equals("line_url"))
				SHOP_LINE_URL = param;
			else if (TAG.equals("twitter_url"))
				SHOP_TWITTER_URL = param;
			else if (TAG.equals("facebook_url"))
				SHOP_FB_URL = param;
			else if (TAG.equals("blog_url"))
				SHOP_BLOG_URL = param;
			else if (TAG.equals("latitude"))
				SHOP_LATITUDE = param;
			else if (TAG.equals("longitude"))
				SHOP_LONGITUDE = param;
			else if (TAG.equals("image_target"))
				SHOP_IMAGE_TARGET = param;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 値の取得用ゲッター類 */
	public int getShop_ID() {
		return SHOP_ID;
	}

	public String getShop_Name() {
		return SHOP_NAME;
	}

	public String getShop_Explain() {
		return SHOP_EXPLAIN;
	}

	public String getShop_Postal() {
		return SHOP_POSTAL;
	}

	public String getShop_Address() {
		return SHOP_ADDRESS;
	}

	public String getShop_Tlephone() {
		return SHOP_TELEPHONE;
	}

	public String getShop_OfficeHours() {
		return SHOP_OFFICE_HOURS;
	}

	public String getShop_Holliday() {
		return SHOP_HOLIDAY;
	}

	public String getShop_Url() {
		// Unlike the other strings, this returns null until a url value has been set.
		return SHOP_URL;
	}

	public String getShop_Mail() {
		return SHOP_MAIL;
	}

	public String getShop_Line_Url() {
		return SHOP_LINE_URL;
	}

	public String getShop_Twitter_Url() {
		return SHOP_TWITTER_URL;
	}

	public String getShop_FB_Url() {
		return SHOP_FB_URL;
	}

	public String getShop_Blog_Url() {
		return SHOP_BLOG_URL;
	}

	public String getShop_Latitude() {
		return SHOP_LATITUDE;
	}

	public String getShop_Longitude() {
		return SHOP_LONGITUDE;
	}

	public String getShop_Image_Target() {
		return SHOP_IMAGE_TARGET;
	}

	public ArrayList<ShopInfoData> getShop_Branch() {
		// Returns the internal list, not a copy.
		return SHOP_BRANCH;
	}
}
