/*
 * Builds the storage paths for upgrade config and firmware under the external storage root when
 * the class initializes. The "%s" in each template is filled with PRODUCT_CODE, so the config file
 * resolves to ROOT_DIR/Upgrade/QooCamFun/config/Config.txt. Changing a source field later does not
 * update the derived paths.
 */
package com.sydalix.sdk.smuze.base;

import android.os.Environment;

public class Constants {
    public static String PROJECT_DIR = "/Kandao/QooCam";
    public static String ROOT_DIR = Environment.getExternalStorageDirectory() + PROJECT_DIR;
    public static String UPGRADE_CONFIG_DIR = ROOT_DIR + "/Upgrade/%s/config/";
    public static String UPGRADE_FIRMWARE_DIR = ROOT_DIR + "/Upgrade/%s/firmware/";

    public static String PRODUCT_CODE = "QooCamFun";// 产品代码
    public static String upgradeConfigDir = String
            .format(UPGRADE_CONFIG_DIR, PRODUCT_CODE); // 升级配置目录
    public static String UPGRADE_CONFIG_FILE = "Config.txt";
    public static String UPGRADE_INFO = "Upgrade.txt";
    public static String CONFIG_PATH = upgradeConfigDir + UPGRADE_CONFIG_FILE;
    public static String UPGRADE_INFO_PATH = upgradeConfigDir + UPGRADE_INFO;
    public static String mUpgradeFirmwareDir = String.format(UPGRADE_FIRMWARE_DIR, PRODUCT_CODE);// 固件目录
}
