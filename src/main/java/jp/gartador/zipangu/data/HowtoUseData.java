/*
 * Holds fixed Japanese help text for each app section as public constants, one title plus body per
 * section, read directly with no instance.
 */
package jp.gartador.zipangu.data;

/* =========================================
 * 使い方のタイトルとテキストの定数クラス
 * ========================================*/
public class HowtoUseData {
    // スタンプ
    static public final String HOWTO_STAMP_TITLE = "スタンプ";
    static public final String HOWTO_STAMP_TEXT ="スタンプを貯めてお得なクーポンをGETしよう!クーポンは、来店時に係員までご提示下さい。";

    // クーポン
    static public final String HOWTO_COUPON_TITLE = "クーポン";
    static public final String HOWTO_COUPON_TEXT ="お店で使えるお得なクーポンが配信されます。";

    // 来店履歴
    static public final String HOWTO_HISTORY_TITLE = "来店履歴";
    /**
     * The history section has no single body text; these two strings are subheading labels for its
     * booking and timeline parts.
     */
    static public final String HOWTO_HISTORY_RESERVE_TEXT ="次回来店予定とは";
    static public final String HOWTO_HISTORY_TIMELINE_TEXT ="タイムラインとは";

    // ニュース
    static public final String HOWTO_NEWS_TITLE = "ニュース";
    static public final String HOWTO_NEWS_TEXT ="お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";

    // メニュー
    static public final String HOWTO_MENU_TITLE = "メニュー";
    static public final String HOWTO_MENU_TEXT ="お店の商品やサービスなどを確認出来ます。";

    // アクセス
    static public final String HOWTO_ACCESS_TITLE = "アクセス";
    static public final String HOWTO_ACCESS_TEXT ="店舗の住所や電話番号などの店舗情報を確認出来ます。";

    // 設定
    static public final String HOWTO_SETTING_TITLE = "設定";
    /**
     * The \n breaks the body into lines, and this text and the referral text below each carry more
     * than one paragraph.
     */
    static public final String HOWTO_SETTING_TEXT ="誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\nその他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。";

    // お友達に紹介
    static public final String HOWTO_INTRODUCE_TITLE = "お友達に紹介";
    /**
     * The referral body states a per-person cap on stamp rewards as display text only; nothing
     * here enforces it.
     */
    static public final String HOWTO_INTRODUCE_TEXT ="お友達にご紹介してスタンプをGET!\nお友達がこのアプリをインストールして、あなたの紹介番号を入力した時点でスタンプをプレゼント！\n※スタンププレゼントは、お一人10人までとなります。";
}
