/*
 * Holds fixed Japanese FAQ strings as public constants, each question title paired with an answer
 * text that shares its name prefix. Screens read them directly, with no instance or setup.
 */
package jp.gartador.zipangu.data;

/* =========================================
 * FAQのタイトルとテキストの定数クラス
 * =========================================*/
public class FaqData {
    // スタンプの貯め方
    static public final String FAQ_STAMP_GET_TITLE = "スタンプはどうやってもらえるのですか？";
    /**
     * The \n sequences split the answer into separate lines wherever the text is displayed as is.
     */
    static public final String FAQ_STAMP_GET_TEXT = "お会計時にスタンプは付与されますが、詳しくはお店係員までお尋ね下さい。\nその他、アプリのインストール時にスタンプをプレゼント致しました。また、お友達にご紹介しアプリをインストールして頂けますと、スタンプをプレゼント致します。";

    // スタンプが貯まると
    static public final String FAQ_STAMP_COMPLETE_TITLE = "スタンプが貯まるとどうなるのですか？";
    static public final String FAQ_STAMP_COMPLETE_TEXT = "お得なクーポンをプレゼント致します。";

    // 次回来店予定登録
    static public final String FAQ_RESERVE_TITLE = "次回来店予定を登録するとどうなるのですか？";
    static public final String FAQ_RESERVE_TEXT = "予約日の前日に、プッシュ通知にてお知らせ致します。";

    // お友達に紹介
    static public final String FAQ_INTRODUCE_TITLE = "お友達にどうやって紹介するのですか？";
    static public final String FAQ_INTRODUCE_TEXT = "「お友達に紹介」ボタンをタップすると、LINE、Tiwitter、Facebookで紹介することができる画面が表示されます。";

    // スペック情報
    static public final String FAQ_SPEC_TITLE = "推奨環境を教えて下さい。";
    /**
     * Recommended minimum versions for both iOS and Android are kept in one text, one line per
     * platform.
     */
    static public final String FAQ_SPEC_TEXT = "推奨環境は以下になります。\n・iOS6以上\n・Android OS 2.3以上";

    // 来店履歴
    static public final String FAQ_HISTORY_TITLE = "来店履歴のタイムラインからお店にお問合せは出来るのですか？";
    static public final String FAQ_HISTORY_TEXT = "来店履歴は、来店時のサービス内容を記録する事ができます。\nお店からのお礼やお知らせなどのメッセージが届きますが、お店へのメッセージを送信する機能はございません。";

    // クーポンの種類
    static public final String FAQ_COUPON_KIND_TITLE = "クーポンの種類を教えて下さい。";
    /**
     * The answer names three coupon sources: issued by the shop, issued when stamps are completed,
     * and issued in the birthday month.
     */
    static public final String FAQ_COUPON_KIND_TEXT = "お店から発行されるクーポンと、スタンプが満了した際に発行されるクーポン、お誕生日の月に発行されるクーポンがあります。";

    // クーポンの使い方
    static public final String FAQ_COUPON_USED_TITLE = "クーポンの使い方を教えて下さい。";
    static public final String FAQ_COUPON_USED_TEXT = "有効期限内にお店の係員までご提示下さい。有効期限付きクーポンは、期限が過ぎますとリストから削除されます。";

    // クーポン使用取消
    static public final String FAQ_COUPON_REVERSION_TITLE = "誤ってクーポンを利用するにしてしまいましたが、再発行をすることはできますか？";
    static public final String FAQ_COUPON_REVERSION_TEXT = "ご自身で「利用する」にしますと、使用済みとなりクーポンは削除されます。その後の再発行はできませんでの、ご注意ください。";
}
