/*
 * Tells whether a saved yyyy/MM/dd date falls before today, comparing calendar days only.
 */
package jp.gartador.zipangu.beacon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ビーコン関連の共通処理
 */
public class iBeaconUtil {

	/**
	 * 保存した表示日 (yyyy/MM/dd) が今日より前なら true（もう一度表示する）。
	 * 今日か未来の日付なら false。読めない値は true。
	 */
	public static boolean check_timestamp(String saved_date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
		try {
			Date saved = format.parse(saved_date);
			// Formatting now and parsing it back drops the time of day, so a saved date equal to
			// today gives false.
			Date today = format.parse(format.format(new Date()));
			return saved.before(today);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}
}
