/*
 * Raw data callback that can also receive raw data as an int array.
 */
package com.renledex.pillowsdk.interfs;

public interface RawDataProCallback extends RawDataCallback { //实时查看原始数据
     void proRawData(int[] data);
}
