/*
 * Serializable snapshot of one real-time reading: heart and breath rates, body status, raw signal
 * values, and sleep and wake flags.
 */
package com.renledex.pillowsdk.domain;

import java.io.Serializable;

public class RealTimeData implements Serializable{
    private static final long serialVersionUID = 1L;
    //心率
    public short heartRate;
    //呼吸率
    public short breathRate;
    //身体状态
    public byte status;

    public int raw;
    public int breathRaw;
    public int heartRaw;

    public int sleepFlag;
    public int wakeFlag;
    public RealTimeData(){}

}
