/*
 * Bare static fields: the export jobs write them and screens poll them, and values carry over
 * between exports until something resets them.
 */
package com.codeedifice.videoeditornew;

/**
 * State shared between the export services and the screens that follow them.
 */
public class AppFlags {
    public static boolean isVideoConversionProgress = false;
    public static boolean isVideoDeleteConversionProgress = false;
    public static int progressVal = 0;
    public static int vidProcess = 0;
    public static String strVidPath;
    public static String strname;
    public static double frameValue = 24;
}
