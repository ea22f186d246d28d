/*
 * Holds an app's settings as parsed from XML: feature flags, URLs, theme and button IDs,
 * user-attribute choices, and two lists of records, top images and QR stamps. As overrides of
 * XMLParser hooks, start_param_set appends a blank record when a top_images or qr_stamps element
 * opens, and set_param routes each tag/value pair by its enclosing element, either to a scalar
 * field under root or to the last record appended. Because records are only appended, init_param
 * must run before a second parse or old entries pile up. do_image_sort orders the images by
 * sort_order once parsing is done, and getters expose the results.
 */
package jp.gartador.zipangu.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.zipangu.common.method.CommonMethod;
import jp.gartador.zipangu.xml.XMLParser;

/**
 * The scalar fields keep their initial values until set_param sees the matching tag under root, so
 * a tag absent from the XML leaves its default.
 */
public class AppData extends XMLParser {
	public static final int DEFAULT_FLAG_VALUE = 1;
	public String TAG = "AppData";

	// アプリ名を保持
	private String APP_NAME = "";

	private boolean APP_COUPON_USE;
	private boolean APP_RESERVE_USE;
	private String APP_RESERVE_URL = "";
	private String APP_RESERVE_TEL = "";
	private String APP_INTRODUCE_URL = "";

	// ユーザ属性関連
	private boolean APP_ATTR_REQUIRE = false;
	private boolean APP_ATTR_USE = false;
	private String APP_PROPERTY_TITLE_1 = "";
	private String APP_PROPERTY_TITLE_2 = "";
	/**
	 * Stay null until a users_property_param*_values tag with at least one comma arrives, so
	 * callers of the matching getter can receive null.
	 */
	private ArrayList<String> APP_PROPERTY_CHOICE1 = null;
	private ArrayList<String> APP_PROPERTY_CHOICE2 = null;

	private boolean APP_BIZZ_PALETTE_STORE = false;

	// 決済機能
	private boolean APP_PAYMENT_USE = false;
	private String APP_PAYMENT_URL = "";
	private String APP_PAYMENT_ID = "";
	private String APP_PAYMENT_SECRET = "";

	private boolean APP_FAVORITE_USE = false;
	private boolean APP_INTRODUCTION_USE = false; // 店舗紹介

	private boolean APP_iBEACON_USE = false;
	/**
	 * Filled by Integer.valueOf, so a non-numeric value leaves it at 0 or its previous value.
	 */
	private int APP_IBEACON_STAMPS = 0; // iBeaconのスタンプ数

	private String APP_BASE_THEMA = "";
	private String TOP_TOPRIGHT_ID = "";
	private String TOP_BOTTOMCENTER_ID = "";

	// ランクアップスタンプ
	private boolean APP_STAMP_USE = false;

	// スタンプ機能
	private boolean APP_NECSTAMP_ON = false;
	// スタンプのビーコン共有
	private boolean APP_NECSTAMP_BEACON_SHARE = false;
	private String APP_NECSTAMP_CODE = "";
	private String APP_NECSTAMP_COUNT = "";
	private int APP_NECSTAMP_IMAGE_ID = 0;

	// QRStamp
	private boolean APP_QRSTAMP_ON = false;

	// QRCodeデータのリスト
	public ArrayList<QRCodeData> QRCODE_LIST = new ArrayList<QRCodeData>(); // QRCode用
	// topImagesを保持するリスト
	private ArrayList<TopImage> TOP_IMAGES_DATA = new ArrayList<TopImage>();

	/* 性別と年齢設定 */
	// 性別
	public final ArrayList<String> gender_attr = new ArrayList<String>(Arrays.asList("男性", "女性"));
	// 年齢
	public final ArrayList<String> age_attr = new ArrayList<String>(Arrays.asList("10代", "20代", "30代", "40代", "50代", "60代",
			"70代"));

	/**
	 * One entry of the top-image list; its setters are private and are called only from set_param
	 * in the enclosing class, while outside code gets read access.
	 */
	public class TopImage {
		private String IMAGE_TARGET;// 画像押下時のターゲット
		/**
		 * Kept as text and converted with Integer.valueOf only when sorting, so it must hold a
		 * whole number by the time do_image_sort runs.
		 */
		private String SORT_ID; // ソートID
		private int TOP_IMAGE_ID; // Top画像ID
		private String TOP_CONTENT; // コンテンツ
		private String IMAGE_TARGET_URL; // ターゲットURL

		private void setImage_Target(String param) {
			IMAGE_TARGET = param;
		}

		public String getImage_Target() {
			return this.IMAGE_TARGET;
		}

		private void setSort_ID(String param) {
			SORT_ID = param;
		}

		public String getSort_ID() {
			return this.SORT_ID;
		}

		private void setTop_Image_ID(int param) {
			TOP_IMAGE_ID = param;
		}

		public int getTop_Image_ID() {
			return this.TOP_IMAGE_ID;
		}

		private void setTop_Content(String param) {
			TOP_CONTENT = param;
		}

		public String getTop_Content() {
			return this.TOP_CONTENT;
		}

		private void setImage_Target_Url(String param) {
			IMAGE_TARGET_URL = param;
		}

		public String getImage_Target_Url() {
			return this.IMAGE_TARGET_URL;
		}
	}

	/**
	 * Orders TopImage entries by numeric sort_order, smallest first; the list passed to the
	 * constructor is stored but compare does not read it.
	 */
	class TopImageComparator implements Comparator<TopImage> {
		ArrayList<TopImage> base;

		public TopImageComparator(ArrayList<TopImage> menus) {
			base = menus;
		}

		@Override
		public int compare(TopImage a, TopImage b) {
			// The negated difference equals a minus b, so the order is ascending: with a=3 and b=5
			// this gives -(5-3) = -2, so a comes before b.
			return -(Integer.valueOf(b.SORT_ID) - Integer.valueOf(a.SORT_ID));
		}
	}

	/**
	 * Empties the old lists before replacing them, so a list a caller obtained earlier through
	 * getTop_Images_Data or getQRCode_List is left empty and does not receive data from the next
	 * parse.
	 */
	public void init_param() {
		// valueのクリア
		if (TOP_IMAGES_DATA != null) {
			TOP_IMAGES_DATA.clear();
			TOP_IMAGES_DATA = null;
		}
		TOP_IMAGES_DATA = new ArrayList<AppData.TopImage>();

		if (QRCODE_LIST != null) {
			QRCODE_LIST.clear();
			QRCODE_LIST = null;
		}
		QRCODE_LIST = new ArrayList<QRCodeData>();
	}

	@Override
	protected void start_param_set(String element) {
		if (element.equals("top_images")) {
			// valuesが始まったので必ず初期化をかける
			TOP_IMAGES_DATA.add(new TopImage());
		} else if (element.equals("qr_stamps")) {
			QRCODE_LIST.add(new QRCodeData());
		}
	}

	@Override
	protected void set_param(String element, String TAG, String param) {
		// Any exception from a value, such as NumberFormatException from Integer.valueOf on
		// non-numeric text, is printed and swallowed, and the target field keeps its earlier
		// value.
		try {
			if (element.equals("root")) {

				if (TAG.equals("app_name")) {

					// アプリ名を保持
					APP_NAME = param;
				}

				else if (TAG.equals("coupon")) {
					// Any nonzero integer enables the feature: "2" gives true, "0" gives false,
					// and "abc" throws and leaves the flag unchanged.
					APP_COUPON_USE = (Integer.valueOf(param) == 0) ? false : true;
				}

				else if (TAG.equals("reserve")) {
					APP_RESERVE_USE = (Integer.valueOf(param) == 0) ? false : true;
				}

				else if (TAG.equals("reserve_url")) {
					Log.d(TAG, "reserve_url " + param);
					APP_RESERVE_URL = param;
				}

				else if (TAG.equals("reserve_tel")) {
					APP_RESERVE_TEL = param;
				}

				else if (TAG.equals("introduction_url")) {
					APP_INTRODUCE_URL = param;
				}

				// ユーザ属性に使うかどうかのフラグ
				else if (TAG.equals("users_property_on")) {
					// Unlike most flags here, which need exactly "1", this one is true for every
					// value other than "0".
					if (param.equals("0")) {
						APP_ATTR_USE = false;
					} else {
						Log.d(TAG, "true");
						APP_ATTR_USE = true;
					}
				}

				// ユーザ属性必須フラグ
				else if (TAG.equals("users_property_require")) {
					if (param.equals("1")) {
						APP_ATTR_REQUIRE = true;
					} else {
						APP_ATTR_REQUIRE = false;
					}
				}

				// タイトル
				else if (TAG.equals("users_property_param1_name")) {
					APP_PROPERTY_TITLE_1 = param;
				}

				else if (TAG.equals("users_property_param2_name")) {
					APP_PROPERTY_TITLE_2 = param;
				}

				// 第1パラメータの選択肢 カンマ区切りなので分割してる
				else if (TAG.equals("users_property_param1_values")) {
					Log.d(TAG, param);
					// Splitting happens only when a comma is present, so a single choice with no
					// comma leaves the previous list, or null, in place; "a,b,c" becomes [a, b,
					// c], and String.split drops trailing empty parts, so "a,b," becomes [a, b].
					if (param.contains(",")) {
						String[] params = param.split(",");
						APP_PROPERTY_CHOICE1 = new ArrayList<String>(Arrays.asList(params));
					}
				}

				// 第2パラメータの選択肢 カンマ区切りなので分割してる
				else if (TAG.equals("users_property_param2_values")) {
					Log.d(TAG, param);
					if (param.contains(",")) {
						String[] params = param.split(",");
						APP_PROPERTY_CHOICE2 = new ArrayList<String>(Arrays.asList(params));
					}
				}

				// 決済機能
				else if (TAG.equals("payment_on")) {
					if (param.equals("1")) {
						Log.d(TAG, "param on " + param);
						APP_PAYMENT_USE = true;
					} else {
						Log.d(TAG, "param off " + param);
						APP_PAYMENT_USE = false;
					}
				}

				else if (TAG.equals("payment_url")) {
					APP_PAYMENT_URL = param;
				}

				else if (TAG.equals("payment_client_id")) {
					APP_PAYMENT_ID = param;
				}

				else if (TAG.equals("payment_client_secret")) {
					APP_PAYMENT_SECRET = param;
				}

				// お気に入りに使うかどうかのフラグ
				else if (TAG.equals("favorite_shop_flag")) {
					if (param.equals("1")) {
						APP_FAVORITE_USE = true;
					} else {
						APP_FAVORITE_USE = false;
					}
				}

				// 店舗紹介
				else if (TAG.equals("introduction")) {
					if (param.equals("1")) {
						APP_INTRODUCTION_USE = true;
					} else {
						APP_INTRODUCTION_USE = false;
					}
				}

				// iBeaconに使うかどうかのフラグ
				else if (TAG.equals("ibeacon_flag")) {
					if (param.equals("1")) {
						APP_iBEACON_USE = true;
					} else {
						APP_iBEACON_USE = false;
					}
				}

				else if (TAG.equals("theme_id")) {
					APP_BASE_THEMA = param;
				}

				else if (TAG.equals("button_id1")) {
					TOP_TOPRIGHT_ID = param;
				}

				else if (TAG.equals("button_id2")) {
					TOP_BOTTOMCENTER_ID = param;
				}

				else if (TAG.equals("ibeacon_stamps")) {
					APP_IBEACON_STAMPS = Integer.valueOf(param);
				}

				// ランクアップスタンプ
				else if (TAG.equals("rankup_stamp_on")) {
					// Only ever set to true; a later "0" does not clear it, and init_param leaves
					// it alone.
					if (param.equals("1")) {
						APP_STAMP_USE = true;
					}
				}

				else if (TAG.equals("biz_palette_store_on")) {
					if (param.equals("1")) {
						APP_BIZZ_PALETTE_STORE = true;
					} else {
						APP_BIZZ_PALETTE_STORE = false;
					}
				}

				// スタンプ機能
				else if (TAG.equals("nec_flag")) {
					if (param.equals("1")) {
						APP_NECSTAMP_ON = true;
					} else {
						APP_NECSTAMP_ON = false;
					}
				}
				// スタンプのビーコン共有
				else if (TAG.equals("beacon_stamp")) {
					if (param.equals("1")) {
						APP_NECSTAMP_BEACON_SHARE = true;
					} else {
						APP_NECSTAMP_BEACON_SHARE = false;
					}
				}
				// スタンプコード
				else if (TAG.equals("nec_code")) {
					APP_NECSTAMP_CODE = param;
				}
				// スタンプ画像ID
				else if (TAG.equals("nec_stamp_image")) {
					APP_NECSTAMP_IMAGE_ID = Integer.valueOf(param);
				}
				// スタンプ数
				else if (TAG.equals("nec_stamps")) {
					APP_NECSTAMP_COUNT = param;
				}

				// QRStamp
				else if (TAG.equals("qr_stamp_on")) {
					if (param.equals("1")) {
						APP_QRSTAMP_ON = true;
					} else {
						APP_QRSTAMP_ON = false;
					}
				}
			} else if (element.equals("top_images")) {
				// top_imagesの要素なら最後に追加した画像に値を設定する
				if (TOP_IMAGES_DATA.size() > 0) {
					// Values go to the most recently appended image; if start_param_set never
					// added one, the size check drops the value.
					TopImage top = TOP_IMAGES_DATA.get(TOP_IMAGES_DATA.size() - 1);

					if (TAG.equals("image_id")) {
						top.setTop_Image_ID(Integer.valueOf(param));
					} else if (TAG.equals("content")) {
						top.setTop_Content(param);
					} else if (TAG.equals("target")) {
						top.setImage_Target(param);
					} else if (TAG.equals("target_url")) {
						top.setImage_Target_Url(param);
					} else if (TAG.equals("sort_order")) {
						top.setSort_ID(param);
					}
				}
			} else if (element.equals("qr_stamps")) {
				if (QRCODE_LIST.size() > 0) {
					// As with images, only the last record appended receives the value, and with
					// an empty list the value is dropped.
					QRCodeData qrcode = QRCODE_LIST.get(QRCODE_LIST.size() - 1);

					if (TAG.equals("id")) {
						qrcode.setQRCode_Id(Integer.valueOf(param));
					} else if (TAG.equals("apps_id")) {
						qrcode.setApp_Id(Integer.valueOf(param));
					} else if (TAG.equals("title")) {
						qrcode.setQRCode_Title(param);
					} else if (TAG.equals("quantity")) {
						qrcode.setQRCode_Quantity(param);
					} else if (TAG.equals("onetime_flag")) {
						if (param.equals("1")) {
							qrcode.setOnetime_Flag(true);
						} else {
							qrcode.setOnetime_Flag(false);
						}
					} else if (TAG.equals("expiration_date_from")) {
						// The date pattern follows the device's default locale string, not the
						// data: any locale containing "ja", or exactly "zh_TW", reads yyyy-MM-dd;
						// one containing "th" or "vi" reads dd-MM-yyyy; everything else, for
						// example en_US, reads MM-dd-yyyy. The check is a substring match on the
						// whole locale string, so the order of these branches matters.
						if (Locale.getDefault().toString().contains("ja") ||
								Locale.getDefault().toString().equals("zh_TW")) {
							// The enclosing class may assign QRCodeData's private fields directly,
							// so the defensive copy in setExpiration_Date_From is skipped here.
							qrcode.EXPIRATION_DATE_FROM = CommonMethod.create_date(param, "yyyy-MM-dd");
						} else if (Locale.getDefault().toString().contains("th") ||
								Locale.getDefault().toString().contains("vi")) {
							qrcode.EXPIRATION_DATE_FROM = CommonMethod.create_date(param, "dd-MM-yyyy");
						} else {

							qrcode.EXPIRATION_DATE_FROM = CommonMethod.create_date(param, "MM-dd-yyyy");
						}
					} else if (TAG.equals("expiration_date_to")) {
						if (Locale.getDefault().toString().contains("ja") ||
								Locale.getDefault().toString().equals("zh_TW")) {
							qrcode.EXPIRATION_DATE_TO = CommonMethod.create_date(param, "yyyy-MM-dd");
						} else if (Locale.getDefault().toString().contains("th") ||
								Locale.getDefault().toString().contains("vi")) {
							qrcode.EXPIRATION_DATE_TO = CommonMethod.create_date(param, "dd-MM-yyyy");
						} else {

							qrcode.EXPIRATION_DATE_TO = CommonMethod.create_date(param, "MM-dd-yyyy");
						}
					} else if (TAG.equals("image_id")) {
						qrcode.setImage_Id(Integer.valueOf(param));

					} else if (TAG.equals("enabled")) {

						if (param.equals("1")) {
							qrcode.setEnabled(true);
						} else {
							qrcode.setEnabled(false);
						}
					} else if (TAG.equals("created")) {

						// Timestamps follow the same locale rule as the expiry dates, with the
						// time part HH:mm:ss added to each pattern.
						if (Locale.getDefault().toString().contains("ja") ||
								Locale.getDefault().toString().equals("zh_TW")) {
							qrcode.CREATED = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
						} else if (Locale.getDefault().toString().contains("th") ||
								Locale.getDefault().toString().contains("vi")) {
							qrcode.CREATED = CommonMethod.create_date(param, "dd-MM-yyyy HH:mm:ss");
						} else {

							qrcode.CREATED = CommonMethod.create_date(param, "MM-dd-yyyy HH:mm:ss");
						}
					} else if (TAG.equals("modified")) {

						if (Locale.getDefault().toString().contains("ja") ||
								Locale.getDefault().toString().equals("zh_TW")) {
							qrcode.MODIFIED = CommonMethod.create_date(param, "yyyy-MM-dd HH:mm:ss");
						} else if (Locale.getDefault().toString().contains("th") ||
								Locale.getDefault().toString().contains("vi")) {
							qrcode.MODIFIED = CommonMethod.create_date(param, "dd-MM-yyyy HH:mm:ss");
						} else {
							qrcode.MODIFIED = CommonMethod.create_date(param, "MM-dd-yyyy HH:mm:ss");
						}

					} else if (TAG.equals("expiration_date_from_year")) {
						// These date parts are stored as raw strings with no locale handling,
						// separate from the parsed Date fields.
						qrcode.EXPIRATIONDATE_FROM_YEAR = param;
					} else if (TAG.equals("expiration_date_from_month")) {
						qrcode.EXPIRATIONDATE_FROM_MONTH = param;
					} else if (TAG.equals("expiration_date_from_date")) {
						qrcode.EXPIRATIONDATE_FROM_DATE = param;
					} else if (TAG.equals("expiration_date_to_year")) {
						qrcode.EXPIRATIONDATE_TO_YEAR = param;
					} else if (TAG.equals("expiration_date_to_month")) {
						qrcode.EXPIRATIONDATE_TO_MONTH = param;
					} else if (TAG.equals("expiration_date_to_date")) {
						qrcode.EXPIRATIONDATE_TO_DATE = param;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 値の取得用ゲッター類 */
	public String getApp_Name() {
		return APP_NAME;
	}

	public boolean getApp_Coupon_Use() {
		return APP_COUPON_USE;
	}

	public boolean getApp_Reserve_Use() {
		return APP_RESERVE_USE;
	}

	public String getApp_Resrve_Url() {
		return APP_RESERVE_URL;
	}

	public String getApp_Resrve_Tel() {
		return APP_RESERVE_TEL;
	}

	public String getApp_Introduce_Url() {
		return APP_INTRODUCE_URL;
	}

	// ユーザ属性ゲッター類
	public boolean getApp_Attr_Use() {
		return APP_ATTR_USE;
	}

	public boolean getApp_Attr_Require() {
		return APP_ATTR_REQUIRE;
	}

	public String getApp_Property_Title1() {
		return APP_PROPERTY_TITLE_1;
	}

	public String getApp_Property_Title2() {
		return APP_PROPERTY_TITLE_2;
	}

	public ArrayList<String> getApp_Property_Choice1() {
		return APP_PROPERTY_CHOICE1;
	}

	public ArrayList<String> getApp_Property_Choice2() {
		return APP_PROPERTY_CHOICE2;
	}

	// 決済機能
	public boolean getApp_Payment_Use() {
		return APP_PAYMENT_USE;
	}

	public String getApp_Payment_Url() {
		return APP_PAYMENT_URL;
	}

	public String getApp_Payment_ID() {
		return APP_PAYMENT_ID;
	}

	public String getApp_Payment_Secret() {
		return APP_PAYMENT_SECRET;
	}

	// お気に入り機能の有無（ユーザ属性を使う場合のみ）
	public boolean getApp_Favorite_Use() {
		if (!APP_ATTR_USE)
			return false;
		return APP_FAVORITE_USE;
	}

	// 店舗紹介
	public boolean getApp_Introduction_Use() {
		return APP_INTRODUCTION_USE;
	}

	public boolean getApp_iBeacon_Use() {
		return APP_iBEACON_USE;
	}

	// iBeaconスタンプ数
	public int getApp_iBeacon_Stamps() {
		return APP_IBEACON_STAMPS;
	}


	// 基本コンテンツGetter

	public String getApp_Base_Thema() {
		return APP_BASE_THEMA;
	}

	public String getTop_Topright_ID() {
		return TOP_TOPRIGHT_ID;
	}


	public boolean getAPP_BIZZ_PALETTE_STORE() {
		return APP_BIZZ_PALETTE_STORE;
	}

	public String getTop_BottomCenter_ID() {
		return TOP_BOTTOMCENTER_ID;
	}

	// topimagesのデータリストのgetter
	public ArrayList<TopImage> getTop_Images_Data() {
		return this.TOP_IMAGES_DATA;
	}

	// スタンプ有無
	public boolean getApp_Stamp_Use() {
		return this.APP_STAMP_USE;
	}

	// スタンプ機能の有無
	public boolean getApp_NECStamp_On() {
		return this.APP_NECSTAMP_ON;
	}

	// スタンプのビーコン共有の有無
	public boolean getApp_NECStamp_Beacon_Share() {
		return this.APP_NECSTAMP_BEACON_SHARE;
	}

	// スタンプコード
	public String getApp_NECStamp_Code() {
		return this.APP_NECSTAMP_CODE;
	}

	// スタンプの個数
	public String getApp_NECStamp_Count() {
		return this.APP_NECSTAMP_COUNT;
	}

	// スタンプのイメージID
	public int getApp_NECStamp_Image_ID() {
		return this.APP_NECSTAMP_IMAGE_ID;
	}

	// QRStampの有無
	public boolean getApp_QRStamp_On() {
		return this.APP_QRSTAMP_ON;
	}

	// QRCodeのリスト
	public ArrayList<QRCodeData> getQRCode_List() {
		// Returns the live list that init_param later empties and replaces, as with the image
		// list.
		return this.QRCODE_LIST;
	}

	/**
	 * IDが一致するリストの要素のタイトル・数量・画像IDを差し替える
	 */
	public void replaceQRCodeData(QRCodeData qrcode) {
		for (QRCodeData masterData : this.QRCODE_LIST) {
			if (qrcode.QRCODE_ID == masterData.QRCODE_ID) {
				masterData.QRCODE_TITLE = qrcode.QRCODE_TITLE;
				masterData.QRCODE_QUANTITY = qrcode.QRCODE_QUANTITY;
				masterData.IMAGE_ID = qrcode.IMAGE_ID;
				break;
			}
		}
	}

	// imagesをソートID順に並び変えている関数
	public void do_image_sort() {
		// Lists of zero or one entry are already ordered, so the comparator is built only when
		// there is something to sort.
		if (TOP_IMAGES_DATA.size() > 1) {
			TopImageComparator comparator = new TopImageComparator(TOP_IMAGES_DATA);
			// Collections.sort is stable, so images with equal sort_order keep the order in which
			// they were parsed.
			Collections.sort(TOP_IMAGES_DATA, comparator);
		}
	}

	// 入ってるデータの出力関数
	public void printAll() {
		// Logs only the core settings and each top image; QR records and the other flags are not
		// printed.
		Log.d(this.TAG, "APP_COUPON_USE " + String.valueOf(APP_COUPON_USE));
		Log.d(this.TAG, "APP_RESERVE_USE " + String.valueOf(APP_RESERVE_USE));
		Log.d(this.TAG, "APP_RESERVE_URL " + APP_RESERVE_URL);
		Log.d(this.TAG, "APP_RESERVE_TEL " + APP_RESERVE_TEL);
		Log.d(this.TAG, "APP_INTRODUCE_URL " + APP_INTRODUCE_URL);
		Log.d(this.TAG, "APP_BASE_THEMA " + APP_BASE_THEMA);
		Log.d(this.TAG, "TOP_TOPRIGHT_ID " + TOP_TOPRIGHT_ID);
		Log.d(this.TAG, "TOP_BOTTOMCENTER_ID " + TOP_BOTTOMCENTER_ID);

		for (TopImage top : TOP_IMAGES_DATA) {
			Log.d(this.TAG, "IMAGE_TARGET " + top.IMAGE_TARGET);
			Log.d(this.TAG, "IMAGE_TARGET_URL " + top.IMAGE_TARGET_URL);
			Log.d(this.TAG, "SORT_ID " + top.SORT_ID);
			Log.d(this.TAG, "TOP_IMAGE_ID " + String.valueOf(top.TOP_IMAGE_ID));
			Log.d(this.TAG, "TOP_CONTENT " + top.TOP_CONTENT + "\n");
		}
	}

	/**
	 * One QR stamp record, built blank by start_param_set and filled field by field by set_param.
	 */
	public class QRCodeData {
		private int QRCODE_ID;
		private int APP_ID;
		private String QRCODE_TITLE;
		private String QRCODE_QUANTITY;
		private boolean ONETIME_FLAG;
		private Date EXPIRATION_DATE_FROM;
		private Date EXPIRATION_DATE_TO;
		private int IMAGE_ID;
		private boolean ENABLED;
		private Date CREATED;
		private Date MODIFIED;

		private String EXPIRATIONDATE_FROM_YEAR;
		private String EXPIRATIONDATE_FROM_MONTH;
		private String EXPIRATIONDATE_FROM_DATE;

		private String EXPIRATIONDATE_TO_YEAR;
		private String EXPIRATIONDATE_TO_MONTH;
		private String EXPIRATIONDATE_TO_DATE;

		public QRCodeData() {// コンストラクタ

		}

		/**
		 * Copies the four Date fields into new Date objects so the copy does not share them with
		 * the source; getTime is called on each, so all four must be non-null in the source.
		 */
		public QRCodeData(QRCodeData param) { // コピーコンストラクタ
			this.QRCODE_ID = param.getQRCode_Id();
			this.APP_ID = param.getApp_Id();
			this.QRCODE_TITLE = param.getQRCode_Title();
			this.QRCODE_QUANTITY = param.getQRCode_Quantity();
			this.ONETIME_FLAG = param.getOnetime_Flag();
			this.EXPIRATION_DATE_FROM = new Date(param.getExpiration_Date_From().getTime());
			this.EXPIRATION_DATE_TO = new Date(param.getExpiration_Date_To().getTime());
			this.IMAGE_ID = param.getImage_Id();
			this.ENABLED = param.getEnabled();
			this.CREATED = new Date(param.getCreated().getTime());
			this.MODIFIED = new Date(param.getModified().getTime());

			this.EXPIRATIONDATE_FROM_YEAR = param.getExpirationdate_From_Year();
			this.EXPIRATIONDATE_FROM_MONTH = param.getExpirationdate_From_Month();
			this.EXPIRATIONDATE_FROM_DATE = param.getExpirationdate_From_Date();
			this.EXPIRATIONDATE_TO_YEAR = param.getExpirationdate_To_Year();
			this.EXPIRATIONDATE_TO_MONTH = param.getExpirationdate_To_Month();
			this.EXPIRATIONDATE_TO_DATE = param.getExpirationdate_To_Date();
		}

		public void setQRCode_Id(int param) {
			this.QRCODE_ID = param;
		}

		public int getQRCode_Id() {
			return this.QRCODE_ID;
		}

		public void setApp_Id(int param) {
			this.APP_ID = param;
		}

		public int getApp_Id() {
			return this.APP_ID;
		}

		public void setQRCode_Title(String param) {
			this.QRCODE_TITLE = param;
		}

		public String getQRCode_Title() {
			return this.QRCODE_TITLE;
		}

		public void setQRCode_Quantity(String param) {
			this.QRCODE_QUANTITY = param;
		}

		public String getQRCode_Quantity() {
			return this.QRCODE_QUANTITY;
		}

		public void setOnetime_Flag(boolean param) {
			this.ONETIME_FLAG = param;
		}

		public boolean getOnetime_Flag() {
			return this.ONETIME_FLAG;
		}

		public void setExpiration_Date_From(Date param) {
			// Stores a copy, so later changes to the caller's Date do not reach this record; the
			// getter, by contrast, returns the stored object itself.
			this.EXPIRATION_DATE_FROM = new Date(param.getTime());
		}

		public Date getExpiration_Date_From() {
			return this.EXPIRATION_DATE_FROM;
		}

		public void setExpiration_Date_To(Date param) {
			this.EXPIRATION_DATE_TO = new Date(param.getTime());
		}

		public Date getExpiration_Date_To() {
			return this.EXPIRATION_DATE_TO;
		}

		public void setImage_Id(int param) {
			this.IMAGE_ID = param;
		}

		public int getImage_Id() {
			return this.IMAGE_ID;
		}

		public void setEnabled(boolean param) {
			this.ENABLED = param;
		}

		public boolean getEnabled() {
			return this.ENABLED;
		}

		public void setCreated(Date param) {
			// Same defensive copy as the expiry setters, and likewise needs a non-null argument.
			this.CREATED = new Date(param.getTime());
		}

		public Date getCreated() {
			return this.CREATED;
		}

		public void setModified(Date param) {
			this.MODIFIED = new Date(param.getTime());
		}

		public Date getModified() {
			return this.MODIFIED;
		}

		// DateFromのセッター・ゲッター
		public void setExpirationdate_From_Year(String param) {
			this.EXPIRATIONDATE_FROM_YEAR = param;
		}

		public String getExpirationdate_From_Year() {
			return EXPIRATIONDATE_FROM_YEAR;
		}

		public void setExpirationdate_From_Month(String param) {
			this.EXPIRATIONDATE_FROM_MONTH = param;
		}

		public String getExpirationdate_From_Month() {
			return EXPIRATIONDATE_FROM_MONTH;
		}

		public void setExpirationdate_From_Date(String param) {
			this.EXPIRATIONDATE_FROM_DATE = param;
		}

		public String getExpirationdate_From_Date() {
			return EXPIRATIONDATE_FROM_DATE;
		}

		// DateToのセッター・ゲッター
		public void setExpirationdate_To_Year(String param) {
			this.EXPIRATIONDATE_TO_YEAR = param;
		}

		public String getExpirationdate_To_Year() {
			return EXPIRATIONDATE_TO_YEAR;
		}

		public void setExpirationdate_To_Month(String param) {
			this.EXPIRATIONDATE_TO_MONTH = param;
		}

		public String getExpirationdate_To_Month() {
			return EXPIRATIONDATE_TO_MONTH;
		}

		public void setExpirationdate_To_Date(String param) {
			this.EXPIRATIONDATE_TO_DATE = param;
		}

		public String getExpirationdate_To_Date() {
			return EXPIRATIONDATE_TO_DATE;
		}

	}
}
