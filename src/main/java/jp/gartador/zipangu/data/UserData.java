/*
 * Parses one user record. Unlike the list parsers there is no per-element record, so each root
 * value overwrites a field of this single object and other elements are ignored. Screens may then
 * edit several fields through setters, and read-state checks use ID lists filled from
 * comma-separated text. The FCM token is never parsed and changes only through its setter.
 */
package jp.gartador.zipangu.data;

import java.util.ArrayList;

import jp.gartador.zipangu.xml.XMLParser;

//ユーザー情報パースクラス（USER_REGIST / USER_REQUEST / USER_UPDATE_REQUEST の応答）
public class UserData extends XMLParser {
	public String TAG = "UserData";

	// ユーザーID（未登録の間はnull）
	private Integer USER_ID = null;
	private String USER_NAME = "";
	private String USER_BIRTH = "";
	private String USER_GENDER = "";
	private String USER_AGE = "";
	private String USER_ATTR1 = "";
	private String USER_ATTR2 = "";
	private int USER_IMAGE_ID = 0;
	private boolean USER_NOTICE = false;
	private String USER_STAMP_RANK = "";
	private String TRANSFER_CODE = "";
	private String USER_CARD_NUMBER = "";
	// 既読スタンプ数
	private int UNREAD_STAMP_ADDNUM = 0;
	// 既読のお知らせID・クーポンID
	private ArrayList<Integer> READ_NEWS = new ArrayList<Integer>();
	private ArrayList<Integer> READ_COUPONS = new ArrayList<Integer>();
	// FCMトークン（サーバーへの送信はアクティビティが行う）
	private String USER_DEVICE_FCM = "";

	@Override
	protected void set_param(String element, String TAG, String param) {
		// 項目ごとに例外を捕まえて、値は以前のまま残す
		try {
			if (!element.equals("root"))
				return;

			if (TAG.equals("id")) {
				// Integer.valueOf throws before the assignment, so a non-numeric id leaves USER_ID
				// as it was, null at first.
				USER_ID = Integer.valueOf(param);
			} else if (TAG.equals("name")) {
				USER_NAME = param;
			} else if (TAG.equals("birthday")) {
				USER_BIRTH = param;
			} else if (TAG.equals("gender")) {
				USER_GENDER = param;
			} else if (TAG.equals("age")) {
				USER_AGE = param;
			} else if (TAG.equals("property_param1")) {
				USER_ATTR1 = param;
			} else if (TAG.equals("property_param2")) {
				USER_ATTR2 = param;
			} else if (TAG.equals("image_id")) {
				USER_IMAGE_ID = Integer.valueOf(param);
			} else if (TAG.equals("notice")) {
				// Only "1" turns notices on; any other text, including "true", gives false.
				USER_NOTICE = param.equals("1");
			} else if (TAG.equals("stamp_rank")) {
				USER_STAMP_RANK = param;
			} else if (TAG.equals("transfer_code")) {
				TRANSFER_CODE = param;
			} else if (TAG.equals("membership_number")) {
				USER_CARD_NUMBER = param;
			} else if (TAG.equals("stamp_seen")) {
				// The value comes from stamp_seen; a non-numeric value keeps the previous count.
				UNREAD_STAMP_ADDNUM = Integer.valueOf(param);
			} else if (TAG.equals("read_news")) {
				// If any ID in the text is bad, split_ids throws and the old list is kept whole.
				READ_NEWS = split_ids(param);
			} else if (TAG.equals("read_coupons")) {
				READ_COUPONS = split_ids(param);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// カンマ区切りのIDを数値の配列にする
	private ArrayList<Integer> split_ids(String param) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// Example: "3, 5,,7" gives [3, 5, 7]. An empty string gives an empty list, because its
		// only piece trims to nothing.
		for (String id : param.split(",")) {
			if (!id.trim().equals(""))
				ids.add(Integer.valueOf(id.trim()));
		}
		return ids;
	}

	/* 値の取得用ゲッター類 */
	public Integer getUser_ID() {
		// Returns null until an id value has been parsed.
		return USER_ID;
	}

	public String getUser_Name() {
		return USER_NAME;
	}

	/**
	 * Setters change only this object; nothing here sends the value anywhere.
	 */
	public void setUser_Name(String param) {
		USER_NAME = param;
	}

	public String getUser_Birth() {
		return USER_BIRTH;
	}

	public void setUser_Birth(String param) {
		USER_BIRTH = param;
	}

	public String getUser_Gender() {
		return USER_GENDER;
	}

	public void setUser_Gender(String param) {
		USER_GENDER = param;
	}

	public String getUser_Age() {
		return USER_AGE;
	}

	public void setUser_Age(String param) {
		USER_AGE = param;
	}

	public String getUser_Attr1() {
		return USER_ATTR1;
	}

	public void setUser_Attr1(String param) {
		USER_ATTR1 = param;
	}

	public String getUser_Attr2() {
		return USER_ATTR2;
	}

	public void setUser_Attr2(String param) {
		USER_ATTR2 = param;
	}

	public int getUser_Image_ID() {
		return USER_IMAGE_ID;
	}

	public void setUser_Image_ID(int param) {
		USER_IMAGE_ID = param;
	}

	public boolean getUser_Notice() {
		return USER_NOTICE;
	}

	public void setUser_Notice(boolean param) {
		USER_NOTICE = param;
	}

	public String getUser_StampRank() {
		return USER_STAMP_RANK;
	}

	public String getTransfer_Code() {
		return TRANSFER_CODE;
	}

	public String getUser_Card_Number() {
		return USER_CARD_NUMBER;
	}

	public void setUser_Card_Number(String param) {
		USER_CARD_NUMBER = param;
	}

	public int getUnread_Stamp_Addnum() {
		return UNREAD_STAMP_ADDNUM;
	}

	public String getUser_Device_FCM() {
		return USER_DEVICE_FCM;
	}

	public void setUser_Device_FCM(String param) {
		USER_DEVICE_FCM = param;
	}

	// 未読ならtrue
	public boolean check_unread_news(int news_id) {
		// The int is boxed to Integer and contains compares with equals, so IDs match by value.
		return !READ_NEWS.contains(news_id);
	}

	// 未読ならtrue
	public boolean check_unread_coupon(int coupon_id) {
		return !READ_COUPONS.contains(coupon_id);
	}
}
