package com.renledex.pillowsdk.interfs;

/**
 * The state arrives as a plain int, with no enum limiting its values.
 */
public interface BleStateChangedListener {

    /**
     * SDK回调蓝牙状态
     *
     * @param state 蓝牙状态
     */
    void onStateChanged(int state);
}
