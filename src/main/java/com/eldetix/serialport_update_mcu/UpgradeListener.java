/*
 * Callbacks through which SerialPortUtil reports upgrade start, progress, success, failure and the
 * device's version string.
 */
package com.eldetix.serialport_update_mcu;

public interface UpgradeListener {
    /**
     * 可以升级
     */
    void onStart();

    /**
     * 升级进度
     */
    void onProgress(int progress);

    /**
     * 升级成功
     */
    void onSuccess();

    /**
     * 升级失败，需要重新升级
     */
    void onFailed();

    /**
     * 获取当前版本号
     */
    void onVersion(String versionNumber);
}
