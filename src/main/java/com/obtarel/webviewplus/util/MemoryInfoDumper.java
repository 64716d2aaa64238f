/*
 * Writes the runtime's memory figures to the debug log.
 */
package com.obtarel.webviewplus.util;

import com.obtarel.webviewplus.common.MLog;

public class MemoryInfoDumper {

    /**
     * Logs the runtime's memory figures in kB.
     */
    public static void printMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        // This shows up only when debug logging is enabled. Used is total minus free, for example
        // 65536kB - 16384kB = 49152kB.
        MLog.d(String.format("memory: max=%dkB total=%dkB free=%dkB used=%dkB",
                runtime.maxMemory() / 1024, runtime.totalMemory() / 1024, runtime.freeMemory() / 1024,
                (runtime.totalMemory() - runtime.freeMemory()) / 1024));
    }
}
