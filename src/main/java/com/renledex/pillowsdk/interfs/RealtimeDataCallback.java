/*
 * Result callback that also receives each real-time data snapshot.
 */
package com.renledex.pillowsdk.interfs;

import com.renledex.pillowsdk.domain.RealTimeData;

public interface RealtimeDataCallback extends ResultCallback { //实时数据监听

    void handleRealtimeData(RealTimeData data);
}
