/*
 * Listener for a two-phase firmware update. The transfer callbacks close the first phase, and the
 * upgrade callbacks report the camera's own install.
 */
package com.sydalix.camera;

/**
 * Reports a firmware upgrade: first the transfer of the file to the camera, then the upgrade
 * the camera runs on it.
 */
public interface IUpgradeCallBack {
    void transferComplete();

    void transferFailure(String reason);

    void upgradeProgress(int progress);

    void upgrading();

    void upgradSuccessed();

    void upgradeFailed(String reason);
}
