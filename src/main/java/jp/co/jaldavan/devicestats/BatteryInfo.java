/*
 * Battery snapshot where level is charge divided by scale and status holds a BatteryStatus id.
 */
package jp.co.jaldavan.devicestats;

public class BatteryInfo {
    public double level;
    public int status;
}
