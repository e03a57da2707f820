/*
 * Contract for driving one camera: connecting, reading info and state, capture, recording, live
 * and preview commands, settings addressed by integer property id, file listing and transfer,
 * firmware upgrade and playback. Most operations return nothing and report their outcome through
 * an ICommandCallBack argument, while getters such as getInfo, getImuDataByPts and getLensParams
 * return a value directly.
 */
package com.sydalix.camera;

import android.graphics.Bitmap;
import android.view.Surface;

import com.sydalix.bean.DeviceInfoItem;
import com.sydalix.bean.ItemParameterInfo;
import com.sydalix.bean.StateItem;
import com.sydalix.file.IFile;
import com.sydalix.file.IFileInfoConverter;
import com.sydalix.media.IMediaPlayer;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface ICamera {

    /**
     * The outcome arrives through cameraConnectSuccess or cameraConnectFailure; isConnect is the
     * separate query.
     */
    void connect(ICameraConnectCallBack callBack);
    void disConnect();

    boolean isConnect();
    void setName(String name);
    String getName();
    DeviceInfoItem getInfo();
    /**
     * Returns a StateItem directly and also takes a callback.
     */
    StateItem getState(ICommandCallBack callBack);

    void enterSTAMode(String ssid, String password, ICommandCallBack callBack);

    void enterPlaybackNetMode(ICommandCallBack callBack);

    void capture(ICommandCallBack callBack);

    void captureSuperHdr(ICommandCallBack callBack);

    void captureDng8(ICommandCallBack callBack);

    void startTimeLapse(ICommandCallBack callBack);

    void stopTimeLapse(ICommandCallBack callBack);

    void startRecord(ICommandCallBack callBack);

    void stopRecord(ICommandCallBack callBack);

    void startLive(ICommandCallBack callBack);

    void stopLive(ICommandCallBack callBack);

    /**
     * Paired with stopPreview; the integer picks a demuxer type whose values are not defined here.
     */
    void startPreview(Surface surface, int previewDemuxerType, ICommandCallBack callBack);

    void stopPreview(ICommandCallBack callBack);

    IPreview getPreview();

    void startImuCalibrate(ICommandCallBack callBack);

    void setEventCallBack(ICameraEventCallBack callBack);

    void handShake(ICommandCallBack callBack);

    void setGps(double latitude, double longitude, ICommandCallBack callBack);

    byte[] getImuDataByPts(long pts);

    int getFirmwareVersionCode();

    void upgradeFirmware(String url, IUpgradeCallBack callBack);

    void stopUpgradeFirmware(ICommandCallBack cb);

    void setLightFrequency(int value, ICommandCallBack cb);

    void setLivePlatformParameter(JSONObject jsonObject, ICommandCallBack cb);

    void controlCameraScreen(boolean on);

    /**
     * The value is typed Object, so the compiler does not check that it fits the given property
     * id.
     */
    void setOptionValue(int propertyId, Object value, ICommandCallBack cb);

    Object getConfig(String key);
    void getLivePlatformParameter(ICommandCallBack cb);
    void changeCameraWifiMode(String mode, ICommandCallBack cb);
    void changeShutterSupportList(int mode, String key);
    void getLightFrequency(ICommandCallBack cb);
    void setBottomLogo(String path, String effectTime, ICommandCallBack cb);

    /**
     * The varargs list comes after the callback, so one call can request several property ids, and
     * a call with none still compiles.
     */
    void getOptionValue(ICommandCallBack cb,  int... value);

    List<ItemParameterInfo> getParameterListByPropertyId(int propertyId);

    void listFiles(String uri, int count, int preCount, ICommandCallBack cb);

    Bitmap getThumbnail(IFile file, int w, int h);

    void downloadFile(IFile file, String path, ICommandCallBack downloadProgress);

    void stopDownloadFile(ICommandCallBack cb);

    /**
     * Takes a list, so several files can be deleted in one call with a single callback.
     */
    void deleteFile(List<IFile> file, ICommandCallBack cb);

    void formatStorage(String storageUri , ICommandCallBack cb);

    String getLensParams(int cameraPose, boolean persistent);

    int getCalibrationMode();

    Set<String> getSupportFunctionList();

    void setFileInfoConverter(IFileInfoConverter fileInfoConverter);

    IFileInfoConverter getFileInfoConverter();

    IMediaPlayer getPlayBackPlayer(IFile file);
}
