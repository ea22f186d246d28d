/*
 * Describes the look of the top screen as public per-instance fields, whose defaults form the
 * standard theme. The constructor then overrides a few of them for theme ID "2". Nothing is parsed
 * or loaded here, and callers may change any field after construction.
 */
package jp.gartador.zipangu.data;

import jp.gartador.zipangu.R;

//トップ画面のテーマ（アプリ内のテーマ表。AppDataのtheme_idで選ぶ）
//色は0で未指定、画像IDは0で未指定（BTN_*_IMGだけは必ず指定する）
public class ThemaData {

	// ボタン枠の並び方
	public enum TOP_BTN_FRAME_PATTERN {
		/**
		 * Only a value of this enum can be assigned; the default below is COLOR_WIDTH.
		 */
		FULL_WIDTH,		// すべての枠がつながっている
		COLOR_WIDTH,	// 色枠ごとに余白をとる
		NO_FRAME		// BTN_BG_WIDTH/HEIGHTの大きさで並べる
	}

	// ボタン背景の種類
	public enum TOP_BTN_BG_PATTERN {
		/**
		 * The default chosen below is USE_COLOR_NO_SHADOW. Theme 2 switches to USE_COLOR.
		 */
		USE_IMG_BORDER, USE_IMG, USE_COLOR, USE_COLOR_NO_BORDER, USE_COLOR_NO_SHADOW, CLEAR_COLOR
	}

	public TOP_BTN_FRAME_PATTERN BTN_FRAME_PATTERN = TOP_BTN_FRAME_PATTERN.COLOR_WIDTH;
	public TOP_BTN_BG_PATTERN BTN_BG_PATTERN = TOP_BTN_BG_PATTERN.USE_COLOR_NO_SHADOW;

	// ページコントロール・トップ画像
	public int PAGE_CONTROL_COLOR = 0;
	public int PAGE_NON_ACTIVE_CONTROL_COLOR = 0;
	public int PAGE_IMAGE_TEXT_COLOR = 0;
	public boolean TOP_IMG_SHADOW = false;
	public int TOP_SHADOW = 0;

	// 画面の背景（色→画像→パターンの順に使う）
	public int APP_COLOR = 0xFFF5F0E6;
	public int APP_BG = 0;
	public int APP_PATTERN = 0;

	// ボタンの枠
	public int BTN_BG = 0;
	public float BTN_BG_FRAME = 0.6f;
	public float BTN_FRAME_RADIUS = 0;
	public float BTN_FRAME_WIDTH = 0;
	public float BTN_BG_WIDTH = 0;
	public float BTN_BG_HEIGHT = 0;
	public float BTN_BOTTOM_BG_WIDTH = 0;
	public float BTN_BOTTOM_BG_HEIGHT = 0;
	public float BTN_TOP_IMG_SHIFT_X = 0;
	public float BTN_TOP_IMG_SHIFT_Y = 0;
	public float BTN_BOTTOM_IMG_SHIFT_X = 0;
	public float BTN_BOTTOM_IMG_SHIFT_Y = 0;
	public float BTN_FRAME_BOTTOM_IMG_SHIFT_Y = 0;
	public int BTN_BORDER_COLOR = 0xFFFFFFFF;

	// ボタンの色
	public int BTN_TOP_LEFT_COLOR = 0xFFC61511;
	public int BTN_TOP_RIGHT_COLOR = 0xFF0077CE;
	public int BTN_BOTTOM_LEFT_COLOR = 0xFF12A94E;
	public int BTN_BOTTOM_CENTER_COLOR = 0xFFB8651B;
	public int BTN_BOTTOM_RIGHT_COLOR = 0xFFC2185B;
	public int BTN_TXT_COLOR = 0xFFFFFFFF;

	// ボタンの背景画像（USE_IMGの時だけ使う）
	public int BTN_TOP_LEFT_BG = 0;
	public int BTN_TOP_RIGHT_BG = 0;
	public int BTN_BOTTOM_LEFT_BG = 0;
	public int BTN_BOTTOM_CENTER_BG = 0;
	public int BTN_BOTTOM_RIGHT_BG = 0;

	// ボタンのアイコン
	public int BTN_TOP_LEFT_IMG = R.drawable.stamp_normal;
	/**
	 * The icon fields default to drawable resource IDs, while the background-image fields default
	 * to 0.
	 */
	public int BTN_TOP_RIGHT_IMG = R.drawable.calendar_icon_star;
	public int BTN_BOTTOM_LEFT_IMG = R.drawable.news_list_no_img;
	public int BTN_BOTTOM_CENTER_IMG = R.drawable.info_icon_web;
	public int BTN_BOTTOM_RIGHT_IMG = R.drawable.stamp_friends;

	// ボタンの文字
	public String BTN_TOP_LEFT_TXT = "スタンプ";
	public String BTN_TOP_RIGHT_TXT = "履歴";
	public String BTN_BOTTOM_LEFT_TXT = "お知らせ";
	public String BTN_BOTTOM_CENTER_TXT = "ホームページ";
	public String BTN_BOTTOM_RIGHT_TXT = "友達紹介";

	/**
	 * Only the exact string "2" changes anything. Any other ID keeps the defaults, and so does
	 * null, because the constant is on the left of equals.
	 */
	public ThemaData(String theme_id) {
		// テーマ2：枠がつながった色ボタン（USE_COLORはボタンごとの色）
		if ("2".equals(theme_id)) {
			BTN_FRAME_PATTERN = TOP_BTN_FRAME_PATTERN.FULL_WIDTH;
			BTN_BG_PATTERN = TOP_BTN_BG_PATTERN.USE_COLOR;
			// This equals the default top-right color, so in theme 2 both top buttons share one
			// color unless a field is changed later.
			BTN_TOP_LEFT_COLOR = 0xFF0077CE;
			APP_COLOR = 0xFFFFFFFF;
		}
	}
}
