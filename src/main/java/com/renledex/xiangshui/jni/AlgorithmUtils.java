/*
 * Loads the native "algorithm" library when the class loads and exposes its filter init, parse and
 * end functions.
 */
package com.renledex.xiangshui.jni;

public class AlgorithmUtils {
    static {
        System.loadLibrary("algorithm");
    }

    public native static float[] filterParse(int[] data, int len);

    public native static void filterInit();

    public native static void filterEnd();

}
