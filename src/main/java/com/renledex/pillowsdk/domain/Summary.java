/*
 * Serializable summary of a stored record: device and user ids, record count, start time, source,
 * stop mode, time step and timezone.
 */
package com.renledex.pillowsdk.domain;

import java.io.Serializable;

public class Summary implements Serializable {
    private static final long serialVersionUID = 1L;
    public String deviceId;
    public int recordCount;
    public int userId;
    public int startTime;
    public int source;
    public int stopMode;
    public int timeStep;
    public float timezone;
    public Summary(){}

}
