/*
 * Holds app-wide constants: a service code string plus debug and test-server flags.
 */
package jp.gartador.zipangu.fragment.necstamp;

public class AppConst {

	// サービスコード（アプリコード）
    public static final String SVC_CD = "YOUR_SERVICE_CODE";

	// デバッグフラグ
    public static final boolean isDev = false;

	// テストサーバ使用フラグ
    public static final boolean isTestServer = false;

}
