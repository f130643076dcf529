/*
 * Serializable record of a scanned BLE device, holding its name, id, model and address; toString
 * prints only id, name and address.
 */
package com.renledex.pillowsdk.domain;

import java.io.Serializable;

public class BleDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    public String deviceName;

    public String deviceId;
    public String modelName;
    public String address;

    public BleDevice() {
    }

    @Override
    public String toString() {
        return "[deviceId:" + deviceId
                + ",name:" + deviceName
                + ",addr:" + address + "]";
    }
}
