package com.dalrotra.mtssistb.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Readings for the CPU monitor, taken from /sys and /proc.
 */
public class HardwareUtils {
    private static final String TAG = "ContentValues";

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath())).trim();
    }

    /** Each thermal zone's type and its temperature in degrees Celsius. */
    public static Map<String, String> getThermal() {
        Map<String, String> zones = new TreeMap<>();
        File[] dirs = new File("/sys/class/thermal").listFiles((dir, name) -> name.startsWith("thermal_zone"));
        if (dirs == null) return zones;
        for (File dir : dirs) {
            try {
                double celsius = Long.parseLong(read(new File(dir, "temp"))) / 1000.0;
                zones.put(read(new File(dir, "type")), String.format(Locale.US, "%.1f", celsius));
            } catch (IOException | NumberFormatException e) {
                Log.d(TAG, "THERMAL ZONE NOT READ: " + dir);
            }
        }
        return zones;
    }

    private static long[] cpuTimes() throws IOException {
        String[] f = read(new File("/proc/stat")).split("\n")[0].trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < f.length; i++) total += Long.parseLong(f[i]);
        // idle plus iowait
        return new long[]{total, Long.parseLong(f[4]) + Long.parseLong(f[5])};
    }

    /** Busy share of all CPUs in percent, measured over 500 ms; -1 when /proc/stat is unreadable. */
    public static double getCpuUsage() {
        try {
            long[] a = cpuTimes();
            Thread.sleep(500);
            long[] b = cpuTimes();
            long total = b[0] - a[0];
            return total <= 0 ? 0 : Math.round(1000.0 * (total - (b[1] - a[1])) / total) / 10.0;
        } catch (IOException | InterruptedException | RuntimeException e) {
            Log.d(TAG, "CPU USAGE NOT READ: " + e);
            return -1;
        }
    }

    /** Used memory in percent of the total, from /proc/meminfo; -1 when it is unreadable. */
    public static double calculateRamUsage() {
        try {
            long total = 0, available = 0;
            for (String line : read(new File("/proc/meminfo")).split("\n")) {
                String[] f = line.split("\\s+");
                if (f[0].equals("MemTotal:")) total = Long.parseLong(f[1]);
                if (f[0].equals("MemAvailable:")) available = Long.parseLong(f[1]);
            }
            return total == 0 ? -1 : Math.round(1000.0 * (total - available) / total) / 10.0;
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "RAM USAGE NOT READ: " + e);
            return -1;
        }
    }

    /** Seconds since boot, from /proc/uptime; -1 when it is unreadable. */
    public static long getSysUptime() {
        try {
            return (long) Double.parseDouble(read(new File("/proc/uptime")).split("\\s+")[0]);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
