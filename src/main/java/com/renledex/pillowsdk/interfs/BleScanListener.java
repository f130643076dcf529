/*
 * Callbacks for a BLE scan starting, finding each device, and finishing.
 */
package com.renledex.pillowsdk.interfs;

import com.renledex.pillowsdk.domain.BleDevice;

// 蓝牙扫描监听
public interface BleScanListener {
    void onBleScanStart();//开始扫描

    void onBleScan(BleDevice device); //扫描到设备

    void onBleScanFinish(); //扫描结束

}
