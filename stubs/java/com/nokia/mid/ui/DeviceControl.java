package com.nokia.mid.ui;

/**
 * Stand-in for Nokia UI DeviceControl (backlight and vibrator): it keeps the state the calls set
 * in public static fields a run or test can read.
 */
public class DeviceControl {
    /** Level (0-100, 0 = off) last set for each light; light 0 is the display backlight. */
    public static final int[] lightLevels = {100, 100};
    public static int flashCount, vibraCount, vibraFrequency;
    public static long flashDuration, vibraDuration, vibraStart;

    public static void setLights(int num, int level) {
        if (level < 0 || level > 100) throw new IllegalArgumentException("light level " + level);
        lightLevels[num] = level;
    }

    public static void flashLights(long duration) {
        flashDuration = duration;
        flashCount++;
    }

    public static void startVibra(int freq, long duration) {
        if (freq < 0 || freq > 100 || duration < 0) throw new IllegalArgumentException("vibra " + freq + " " + duration);
        vibraFrequency = freq;
        vibraDuration = duration;
        vibraStart = System.currentTimeMillis();
        vibraCount++;
    }
}
