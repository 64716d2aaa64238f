/*
 * Numeric battery states that DeviceStats writes into BatteryInfo.status through toInt.
 */
package jp.co.jaldavan.devicestats;

public enum BatteryStatus {

	//ステータス
	Unknown(0),
	Charging(1),
	Unplugged(2);

	private final int id;
	BatteryStatus(int status) {
		this.id = status;
	}
	public int toInt(){
		return id;
	}
}
