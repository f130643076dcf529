/*
 * Result callback that also receives raw data as a two-dimensional float array.
 */
package com.renledex.pillowsdk.interfs;

public interface RawDataCallback extends ResultCallback { //实时查看原始数据

    void handleRawData(float[][] data);
}
