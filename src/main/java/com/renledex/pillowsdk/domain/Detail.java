/*
 * Serializable holder of array series for a sleep record: heart rate, breath rate, status and
 * stage bytes, a float sleep curve and short sleep events.
 */
package com.renledex.pillowsdk.domain;

import java.io.Serializable;

public class Detail implements Serializable {
    private static final long serialVersionUID = 1L;
//心率
    public short[] heartRate;
    //呼吸率
    public byte[] breathRate;
    //睡眠状态
    public byte[] status;
    public byte[] statusValue;
    public byte[] sleepStage;
    //睡眠曲线
    public float[] Sleep_Curve;
    //睡眠事件
    public short[] Sleep_Event;


    public Detail() {
    }
}
