/*
 * Plain holder for one dialog ad's text, link, image ID and flag values. Values go in through
 * setters and come back through matching getters, and every field starts as an empty string.
 */
package jp.gartador.zipangu.data;

/**
 * ダイアログ広告 1 件分のデータ（DialogAdList が設定する）
 */
public class AppBeaconAd {
	/**
	 * Setters store whatever they are given, including null, so the empty-string default holds
	 * only until a setter runs.
	 */
	private String AD_ID = "";				//広告ID
	private String AD_NAME = "";			//広告名
	private String AD_TITLE = "";			//タイトル
	private String AD_CONTENT = "";			//本文
	private String AD_LINK_TITLE = "";		//リンクの表示名
	private String AD_LINK_URL = "";		//リンク先URL
	/**
	 * Only an ID string is held here, not image data.
	 */
	private String AD_IMAGE_ID = "";		//画像ID
	/**
	 * Flags are kept as raw strings. Nothing here turns them into booleans, so readers compare the
	 * text themselves.
	 */
	private String AD_DISPLAY_FLG = "";		//常に表示するフラグ
	private String AD_MESSAGE_FLG = "";		//メッセージ表示フラグ
	private String AD_MESSAGE = "";			//メッセージ

	public void setAd_ID(String param) {
		AD_ID = param;
	}

	public String getAd_ID() {
		return AD_ID;
	}

	public void setAd_Name(String param) {
		AD_NAME = param;
	}

	public String getAd_Name() {
		return AD_NAME;
	}

	public void setAd_Title(String param) {
		AD_TITLE = param;
	}

	public String getAd_Title() {
		return AD_TITLE;
	}

	public void setAd_Content(String param) {
		AD_CONTENT = param;
	}

	public String getAd_Content() {
		return AD_CONTENT;
	}

	public void setAd_Link_Title(String param) {
		AD_LINK_TITLE = param;
	}

	public String getAd_Link_Title() {
		return AD_LINK_TITLE;
	}

	public void setAd_Link_Url(String param) {
		AD_LINK_URL = param;
	}

	public String getAd_Link_Url() {
		return AD_LINK_URL;
	}

	public void setAd_Image_ID(String param) {
		AD_IMAGE_ID = param;
	}

	public String getAd_Image_ID() {
		return AD_IMAGE_ID;
	}

	public void setAd_Display_Flg(String param) {
		AD_DISPLAY_FLG = param;
	}

	public String getAd_Display_Flg() {
		return AD_DISPLAY_FLG;
	}

	public void setAd_Message_Flg(String param) {
		AD_MESSAGE_FLG = param;
	}

	public String getAd_Message_Flg() {
		return AD_MESSAGE_FLG;
	}

	public void setAd_Message(String param) {
		AD_MESSAGE = param;
	}

	public String getAd_Message() {
		return AD_MESSAGE;
	}
}
