package jp.gartador.zipangu.beacon.data;

/**
 * 1 件のアドバタイズから読み取った iBeacon の値。iBeacon でない時は UUID・major・minor が空文字、rssi が 0。
 * rssi はアドバタイズ内の測定送信電力（1m 地点の RSSI, dBm）で、iBeaconService が txPower として渡す。
 */
public class iBeaconData {
	/**
	 * An empty UUID is how a non-iBeacon result from Parse is recognised.
	 */
	private String UUID = "";
	private String MAJOR = "";
	private String MINOR = "";
	private int RSSI = 0;

	public iBeaconData() {
	}

	public iBeaconData(String uuid, String major, String minor, int rssi) {
		UUID = uuid;
		MAJOR = major;
		MINOR = minor;
		RSSI = rssi;
	}

	public String getUuid() {
		return UUID;
	}

	public String getMajor() {
		return MAJOR;
	}

	public String getMinor() {
		return MINOR;
	}

	public int getRssi() {
		return RSSI;
	}
}
