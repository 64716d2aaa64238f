/*
 * Memory snapshot filled by DeviceStats: system figures in bytes, PSS totals in kilobytes.
 */
package jp.co.jaldavan.devicestats;

public class MemoryInfo {

    public long totalSize;
    public long totalAvailableSize;
    public long killingProcessThreshold;
    public long selfUsedSizeKb;
    public long totalUsedSizeKb;
}
