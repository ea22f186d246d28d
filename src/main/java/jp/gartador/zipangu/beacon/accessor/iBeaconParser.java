package jp.gartador.zipangu.beacon.accessor;

import java.util.Locale;

import jp.gartador.zipangu.beacon.data.iBeaconData;

/**
 * BLE のスキャンレコード（AD 構造 [長さ][種別][データ] の並び）から iBeacon の値を読み取る。
 * iBeacon は Apple (0x004C) のメーカー固有データ (種別 0xFF) で、0x02 0x15 の後に
 * UUID 16 バイト、major 2 バイト、minor 2 バイト、測定送信電力 1 バイト（符号付き）が続く。
 */
public class iBeaconParser {

	private static final int AD_TYPE_MANUFACTURER = 0xFF;
	// 0x4C 0x00 0x02 0x15 の後に 21 バイト
	private static final int IBEACON_LENGTH = 25;

	public iBeaconParser() {
	}

	/**
	 * null は返さない。iBeacon でないアドバタイズには空の iBeaconData を返す。
	 */
	public iBeaconData Parse(byte[] scanRecord) {
		int pos = 0;
		while (pos < scanRecord.length) {
			int len = scanRecord[pos] & 0xFF;
			// 長さ 0 はレコードの終わり（残りは 0 埋め）。途中で切れた構造も読まない
			if (len == 0 || pos + len >= scanRecord.length) break;
			int type = scanRecord[pos + 1] & 0xFF;
			int d = pos + 2;
			// len counts the type byte, so the data is len - 1 bytes; requiring 25 keeps every
			// read in read() within the array.
			if (type == AD_TYPE_MANUFACTURER && len - 1 >= IBEACON_LENGTH
					&& (scanRecord[d] & 0xFF) == 0x4C && (scanRecord[d + 1] & 0xFF) == 0x00
					&& (scanRecord[d + 2] & 0xFF) == 0x02 && (scanRecord[d + 3] & 0xFF) == 0x15) {
				return read(scanRecord, d + 4);
			}
			// Skips the length byte plus len bytes to reach the next structure.
			pos += len + 1;
		}
		return new iBeaconData();
	}

	private iBeaconData read(byte[] b, int p) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			hex.append(String.format(Locale.US, "%02x", b[p + i] & 0xFF));
		}
		// 32 lowercase hex characters grouped 8-4-4-4-12, e.g. "e2c56db5-dffb-48d2-...".
		String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
				+ hex.substring(16, 20) + "-" + hex.substring(20, 32);
		// Big-endian, so the value ranges from 0 to 65535 (e.g. 0x01 0x02 gives 258).
		int major = ((b[p + 16] & 0xFF) << 8) | (b[p + 17] & 0xFF);
		int minor = ((b[p + 18] & 0xFF) << 8) | (b[p + 19] & 0xFF);
		// 符号付き 1 バイト (例 0xC5 = -59 dBm)
		int power = b[p + 20];
		return new iBeaconData(uuid, String.valueOf(major), String.valueOf(minor), power);
	}
}
