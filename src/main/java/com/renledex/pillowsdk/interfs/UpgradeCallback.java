package com.renledex.pillowsdk.interfs;

/**
 * Progress comes as an int through onUpgrade; onResult is inherited unchanged.
 */
public interface UpgradeCallback extends ResultCallback {

    /**
     * 固件升级
     * @param progress 升级进度
     */
    void onUpgrade(int progress);
}
