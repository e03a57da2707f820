/*
 * Turns each ICamera call into a Command built by one of the protocol helpers (Preview, Action,
 * FileManager, Info, State, Option), attaches the caller's callback and queues it on
 * mCommandManager. mCommandManager starts null here, so it has to be assigned before connect or
 * any other queueing call. Connecting runs through the inner ConnectCamera as a chain of Handler
 * messages: info handshake, then support list, then state, then EVENT_CONNECTED. eventNotify
 * starts or stops the heartbeat and flips mIsConnect before forwarding each event to the app's
 * callback. The static PresetTable.mConfig map is shared state: it is written in the constructor,
 * during the handshake and in getState, and read by getConfig.
 */
package com.sydalix.unicorn.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.sydalix.bean.DeviceInfoItem;
import com.sydalix.bean.GetInfo;
import com.sydalix.bean.ItemParameterInfo;
import com.sydalix.bean.LensParams;
import com.sydalix.bean.StateItem;
import com.sydalix.camera.ICamera;
import com.sydalix.camera.ICameraConnectCallBack;
import com.sydalix.camera.ICameraEventCallBack;
import com.sydalix.camera.ICommandCallBack;
import com.sydalix.camera.KDEvent;
import com.sydalix.camera.KDPropertyId;
import com.sydalix.camera.IUpgradeCallBack;
import com.sydalix.common.util.BitmapTools;
import com.sydalix.common.util.LogU;
import com.sydalix.file.IFile;
import com.sydalix.file.IFileInfoConverter;
import com.sydalix.media.IMediaPlayer;
import com.sydalix.unicorn.adapter.PresetTable;
import com.sydalix.unicorn.adapter.UnicornAdapter;
import com.sydalix.unicorn.adapter.UnicornParameterManager;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.ICommandManager;
import com.sydalix.unicorn.download.DownloadProxyFile;
import com.sydalix.unicorn.osc.action.Action;
import com.sydalix.unicorn.osc.file.FileEntity;
import com.sydalix.unicorn.osc.file.FileManager;
import com.sydalix.unicorn.osc.file.response.DownloadProxyFileResponse;
import com.sydalix.unicorn.osc.heartbeat.Heartbeat;
import com.sydalix.unicorn.osc.info.Info;
import com.sydalix.unicorn.osc.preview.Preview;
import com.sydalix.unicorn.osc.setting.Option;
import com.sydalix.unicorn.osc.state.State;
import com.sydalix.unicorn.player.ImagePlayBackPlayer;
import com.sydalix.unicorn.player.USbMediaPlayerImpl;
import com.sydalix.unicorn.upgrade.UpgradeImpl;
import com.sydalix.unicorn.upgrade.UploadBottomLogo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Base abstraction of a camera.
 */
public abstract class Camera implements ICamera
{
	protected Context mContext;

	/**
	 * Builds the start and stop preview commands; eventNotify also stops it when the link drops.
	 */
	protected Preview mPreview;

	protected FileManager mFileManager ;

	/**
	 * Supplies parameter lists to callers and takes the shutter support list from
	 * changeShutterSupportList.
	 */
	private final UnicornParameterManager mCameraParameterManager;

	private Info mInfo;

	private Option mOption;

	private Action mAction;

	private State mState;

	/**
	 * Created on the first EVENT_CONNECTED and null before it, which is why preview and upgrade
	 * code check it first.
	 */
	protected Heartbeat mHeartbeat = null;

	protected ICameraEventCallBack mEventCallBack = null;

	/**
	 * Null until a subclass assigns it; every queueing method dereferences it without a check.
	 */
	protected ICommandManager mCommandManager = null;

	/**
	 * Created lazily by the first upgradeFirmware call and reused by later ones.
	 */
	private UpgradeImpl mUpgradeImpl = null;

	/**
	 * Written only by eventNotify, so disConnect does not clear it by itself.
	 */
	private boolean mIsConnect = false;

	private String mName;

	private IFileInfoConverter mIFileInfoConverter;

	/**
	 * Holds the latest proxy download; stopDownloadFile asks it whether it is still running.
	 */
	private DownloadProxyFile mDownloadProxyFile = null ;

    /**
     * Set only through setOptionValue with SET_CAMERA_PREVIEW_BITRATE, and applied at the next
     * startPreview.
     */
    private int mCameraPreviewBitRate = 4;

	/**
	 * Builds the protocol helpers only; the command manager and the heartbeat come later.
	 */
	public Camera(Context context)
	{
		this.mContext = context;

		mPreview = new Preview();

		mFileManager = new FileManager();

		mCameraParameterManager = new UnicornParameterManager();

		mState = new State();

		mInfo = new Info();

		mOption = new Option();

		mAction = new Action();

		intConfigMap();
	}

	/**
	 * PresetTable.mConfig is static, so clearing it here drops any keys an earlier Camera instance
	 * or handshake stored, and each new Camera restarts from these defaults.
	 */
	private void intConfigMap() {
		PresetTable.mConfig.clear();
		PresetTable.mConfig.put("camera_type", 1);
		PresetTable.mConfig.put("shoot_mode",PresetTable.UNICORN_SHOOT_MODE);
		PresetTable.mConfig.put("has_sdcard",true);
		PresetTable.mConfig.put("image_settings",true);
	}


	/**
	 * Each call creates a fresh ConnectCamera with its own Handler and retry count.
	 */
	@Override
	public void connect(ICameraConnectCallBack connectCallBack )
	{
		new ConnectCamera(connectCallBack).connect();
	}


	@Override
	public boolean isConnect() {
		return mIsConnect;
	}


	/**
	 * Only asks the command manager to disconnect; mIsConnect turns false once EVENT_DISCONNECT or
	 * USB_REMOVE reaches eventNotify.
	 */
	@Override
	public void disConnect() {

		LogU.d(" screen disConnect");

		if (!mIsConnect){
			LogU.i("camera is already disconnect ");
			return;
		}
		mCommandManager.disConnect();
	}


	@Override
	public void setEventCallBack(ICameraEventCallBack eventCallBack) {
		mEventCallBack = eventCallBack;
		// mState gets the same listener.
		mState.setEventCallBack(eventCallBack);
	}


	@Override
	public String getName() {
		return  mName;
	}

	@Override
	public void setName(String name) {
		mName = name;
	}

	/**
	 * The stored bit rate is pushed into mPreview before start builds its command; a null command
	 * queues nothing, yet the heartbeat is still started when it exists.
	 */
	@Override
	public void startPreview(Surface surface, int width, ICommandCallBack callBack){

		LogU.d("screen  startPreview " + surface+" startPreview" +width );

		mPreview.setLivePreviewBitRate(mCameraPreviewBitRate);
		Command command = mPreview.start(surface,width,callBack);

		if(command != null){
			mCommandManager.queueCommand(command);
		}

		if(mHeartbeat != null){
			mHeartbeat.startHeartBeat();
		}
	}


	@Override
	public void stopPreview(ICommandCallBack callBack){

		LogU.d(" screen stopPreview ");

		Command command = mPreview.stop();

		// With no caller callback, the command keeps whatever callback it already has; a null
		// command means nothing is queued and the caller is never called back.
		if(callBack != null && command != null){
			// PreviewIjk's stop command has a callback of its own that releases its player: it runs
			// first, then the caller's.
			final ICommandCallBack own = command.getCommandCallBack();
			command.setCommandCallBack(own == null ? callBack : new ICommandCallBack() {
				@Override
				public void onResult(int code, float progress, Object result) {
					own.onResult(code, progress, result);
					callBack.onResult(code, progress, result);
				}
			});
		}
		if (command != null){
			mCommandManager.queueCommand(command);
		}
	}

	/**
	 * Same pattern as most commands below: the helper builds the Command, the caller's callback is
	 * attached, and the command manager runs it.
	 */
	@Override
	public void capture(ICommandCallBack callBack){

		Command command = mAction.takePicture();
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}


	/**
	 * Sends the plain takePicture command, the same as capture.
	 */
	@Override
	public void captureDng8(ICommandCallBack callBack) {
		capture(callBack);
	}

	@Override
	public void captureSuperHdr(ICommandCallBack callBack) {
		capture(callBack);
	}

	@Override
	public void startRecord(ICommandCallBack callBack){

		Command command = mAction.startCapture();
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}


	@Override
	public void stopRecord(ICommandCallBack callBack){

		Command command = mAction.stopCapture();
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}


	@Override
	public void startLive(ICommandCallBack callBack){

		Command command = mAction.startLive();
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}

	@Override
	public void stopLive(ICommandCallBack callBack){

		Command command = mAction.stopLive();
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}

	/**
	 * Uses the same start and stop capture commands as recording; no time-lapse-specific command
	 * is sent.
	 */
	@Override
	public void startTimeLapse(ICommandCallBack callBack) {

		Command command = mAction.startCapture();
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}

	@Override
	public void stopTimeLapse(ICommandCallBack callBack) {
		Command command = mAction.stopCapture();
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}

	@Override
	public void handShake(ICommandCallBack callBack){

		Command command = mAction.handShake();
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}


	@Override
	public void listFiles(String mediaType, int startIndex, int endIndex, ICommandCallBack callBack){

		// The start and end indexes are passed to FileManager unchanged.
		Command command = mFileManager.listFile(mediaType, startIndex, endIndex);
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}

	/**
	 * Created by downloadFile for a 10-bit to 8-bit conversion and kept afterwards;
	 * stopDownloadFile checks isDownloading before using it.
	 */
	private DownloadProxyFileResponse mResponseProxyProcessor = null;

	/**
	 * Checks run in order: a running proxy download is stopped locally, with no command queued and
	 * no callback; a running conversion is stopped both on the camera and locally; otherwise a
	 * plain stop-download command is sent.
	 */
	@Override
	public void stopDownloadFile(ICommandCallBack callBack) {

		Command command ;

		if(mDownloadProxyFile != null && mDownloadProxyFile.isDownloading()){
			mDownloadProxyFile.stopDownload();
		}
		else if(mResponseProxyProcessor != null && mResponseProxyProcessor.isDownloading()){

			//就算是10bit转码 的 停止下载 也需要 处理---停止相机转码
			command = mFileManager.stopDownloadProxyFile();
			mResponseProxyProcessor.stopDownload();
			command.setCommandCallBack(callBack);
			mCommandManager.queueCommand(command);

		}else {
			command = mFileManager.stopDownload();
			command.setCommandCallBack(callBack);
			mCommandManager.queueCommand(command);
		}
	}

	@Override
	public void deleteFile(List<IFile> files, ICommandCallBack callBack){

		List<FileEntity> sourceFiles = new ArrayList<FileEntity>();
		for(IFile file : files){
			// A file that is not a FileEntity throws ClassCastException here, before any command
			// is built.
			sourceFiles.add((FileEntity)file);
		}

		Command command = mFileManager.deleteFile(sourceFiles);
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}

	/**
	 * Returns mInfo's cached item; getLensParams and getState check it for null before use.
	 */
	@Override
	public DeviceInfoItem getInfo() {

		return mInfo.getInfo();
	}

	/**
	 * Handshake step: asks the camera for its info, and its success is what ConnectCamera waits
	 * for.
	 */
	private void getInfo(ICommandCallBack callBack){

		Command command = mInfo.getRequestCommand();
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}


	/**
	 * With a callback, the request is queued and null is returned; the state arrives in the
	 * callback.
	 */
	@Override
	public StateItem getState(ICommandCallBack callBack){

		StateItem stateItem = null;
		// with a callback the state is requested from the camera, otherwise the cached state is returned

		if(callBack != null){

			Command command = mState.getRequestCommand();
			command.setCommandCallBack(callBack);
			mCommandManager.queueCommand(command);
		}else {
			stateItem = mState.getStateItem();

			// "QD" serial numbers: set cameraPose to 2
			DeviceInfoItem deviceInfoItem = mInfo.getInfo();
			// Example: a serial such as "QD…" sets cameraPose to 2 and also changes the shared
			// camera_type config to 3.
			if (deviceInfoItem != null && deviceInfoItem.serialNumber != null) {
				if (deviceInfoItem.serialNumber.startsWith("QD")) {
					stateItem.cameraPose = 2;
					PresetTable.mConfig.put("camera_type", 3);
				}
			}
		}
		return stateItem;
	}


	@Override
	public void setOptionValue(int propertyId, Object value, ICommandCallBack callBack) {

		// Handled locally with no command sent; the value must be an Integer or the cast throws.
		if(propertyId == KDPropertyId.SET_CAMERA_PREVIEW_BITRATE){
			mCameraPreviewBitRate = (Integer) value;
			return;
		}

		Map<String,Object> aOption = new HashMap<String,Object>();

		// The value is expected to map property ids to values, each converted by UnicornAdapter; a
		// non-Map value still sends an empty option set.
		if(propertyId == KDPropertyId.CAMERA_MULTIPARAMETER_SET){

			if(value instanceof  Map){
				Map<Integer,Object> mapInput = (Map<Integer, Object>) value;
				for(Integer key : mapInput.keySet()){
					Object v = mapInput.get(key);
					aOption.put(UnicornAdapter.changePropertyIdToKey(key), UnicornAdapter.transformationParameterValue(key,v));
				}
			}
		}else {
			String key = UnicornAdapter.changePropertyIdToKey(propertyId);
			Object o = UnicornAdapter.transformationParameterValue(propertyId,value);

			Log.d("test_send","===key=="+key + "==value=="+o);

			aOption.put(key,o);
		}

		Command command = mOption.setOption(aOption);
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}

	@Override
	public void getOptionValue(ICommandCallBack callBack,int ... propertyId) {
		// A null or empty id list queues nothing, so the callback is never called.
		if(propertyId != null && propertyId.length > 0 ){
			int length = propertyId.length;
			String[] aKey = new String[length];
			for(int i=0;i<length;i++){
				aKey[i] = UnicornAdapter.changePropertyIdToKey(propertyId[i]);
			}

			Command command = mOption.getOption(aKey);
			command.setCommandCallBack(callBack);
			mCommandManager.queueCommand(command);
		}
	}

	/**
	 * Unlike getOptionValue, these are raw option keys, not property ids.
	 */
	private void getSupportList(ICommandCallBack callBack, String... param) {

		if(param != null){
			Command command = mOption.getOption(param);
			command.setCommandCallBack(callBack);
			mCommandManager.queueCommand(command);
		}
	}


	@Override
	public Object getConfig(String key) {
		return  PresetTable.mConfig.get(key);
	}


	@Override
	public String getLensParams(int lensIndex, boolean support4K) {
		DeviceInfoItem info = mInfo.getInfo();
		if(info != null){

			int index = 0;

			// Lens index mapping: "QD" serials map lensIndex 2 to entry 1 and anything else to 0;
			// other serials clamp, so 0→0, 1→1, 3→1.
			if(info.serialNumber != null && info.serialNumber.startsWith("QD")) {
				LogU.d(" spider lens ==== " );

				index = lensIndex == 2 ? 1 : 0;
			}else {
				LogU.d(" unicorn  lens ==== ");
				index = lensIndex > 1 ? 1 : lensIndex;
			}
			LensParams lensParams = info.getLensParams();

			if(support4K){
				String[] lensParams_4K = lensParams.getLensParams_4K();

				// Both arrays need at least two entries; otherwise, or with no info, the method
				// returns null.
				if(lensParams_4K != null && lensParams_4K.length >= 2){
					return lensParams_4K[index];
				}
			}else {
				String[] lensParams_8K = lensParams.getLensParams_8k();

				if(lensParams_8K != null && lensParams_8K.length >= 2){
					return lensParams_8K[index];
				}
			}
		}
		return null;
	}

	@Override
	public IFileInfoConverter getFileInfoConverter() {
		return mIFileInfoConverter;
	}

	@Override
	public void setFileInfoConverter(IFileInfoConverter fileInfoConverter) {
		mIFileInfoConverter = fileInfoConverter;
	}

	// downloads the thumbnail asynchronously and waits up to 8 seconds for it
	@Override
	public Bitmap getThumbnail(IFile file, int width, int height)
	{
		final CountDownLatch countDownLatch = new CountDownLatch(1);

		// The millisecond timestamp gives each call its own cache file name.
		String storeThumbnailPath = Environment.getExternalStorageDirectory() + "/Kandao/QooCam/Cache/"+ System.currentTimeMillis() +".jpg";
		// The download opens the file at once, so its folder must exist.
		new File(storeThumbnailPath).getParentFile().mkdirs();

		// A file that is not a FileEntity queues nothing, so the latch never counts down and the
		// call waits the full 8 seconds before returning null.
		if(file instanceof FileEntity){
			Command command = mFileManager.downloadThumbnail((FileEntity)file,storeThumbnailPath);
			command.setCommandCallBack(new ICommandCallBack()
			{
				@Override
				public void onResult(int result, float progress, Object obj)
				{
					LogU.d(" getThumbnail "+result +" result "+obj);
					// 1 reports a chunk written; the download has ended on any other result.
					if (result != 1) {
						countDownLatch.countDown();
					}
				}
			});
			mCommandManager.queueCommand(command);
		}

		Bitmap bitmap = null;
		try
		{
			// The end's result code is not checked; completion or an error leads to decoding the
			// path. On timeout nothing is read or deleted, and null is returned.
			if (countDownLatch.await(8, TimeUnit.SECONDS))
			{
				bitmap = BitmapTools.getImageByPath(storeThumbnailPath,width,height);

				File storageFile = new File(storeThumbnailPath);
				if(storageFile.exists()){
					storageFile.delete();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return bitmap;
	}


	@Override
	public List<ItemParameterInfo> getParameterListByPropertyId(int propertyId) {
		return mCameraParameterManager.getParameterListByPropertyId(propertyId);
	}


	@Override
	public void formatStorage(String file, ICommandCallBack callBack) {

		Command command = mFileManager.formatStorage(file);
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}

	@Override
	public void setLightFrequency(int frequency, ICommandCallBack commandCallBack) {
		// Frequency 1 sends "60"; any other value sends "50".
		setOptionValue(KDPropertyId.SET_LIGHT_FREQUENCY,frequency == 1 ? "60":"50",commandCallBack);
	}


	@Override
	public void getLightFrequency(final ICommandCallBack commandCallBack) {

			getOptionValue(new ICommandCallBack() {
				@Override
				public void onResult(int i, float v, Object o) {

					// Reverse of setLightFrequency: only a "60" reply gives 1, and any other reply
					// or a failed read gives 0.
					int frequency = 0;
					if(o instanceof GetInfo){
						GetInfo getInfo = (GetInfo)o;
						if(getInfo.value != null && getInfo.value.equals("60")){
							frequency = 1;
						}
					}
					// The result code is passed through, while progress is always reported as 0.
					commandCallBack.onResult(i,0,frequency);
				}
			}, KDPropertyId.SET_LIGHT_FREQUENCY);
	}


	@Override
	public void setGps(double lat, double lng,ICommandCallBack callBack) {
		Command command = mOption.setGps(lat, lng);
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}

	@Override
	public void setLivePlatformParameter(JSONObject jsonObject,final ICommandCallBack callBack) {
		Map<String,Object> aOption = new HashMap<String,Object>();
		// The JSON object goes to the camera as is under "_liveProParam", without UnicornAdapter
		// conversion; getLivePlatformParameter reads the same key.
		aOption.put("_liveProParam",jsonObject);

		Command command = mOption.setOption(aOption);
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}

	@Override
	public void getLivePlatformParameter(ICommandCallBack callBack) {

		String key  = "_liveProParam";

		Command command = mOption.getOption(key);
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}

	@Override
	public Set<String> getSupportFunctionList() {
		// Filled by getAllSupportList during connection.
		return PresetTable.getFunctionSupportList();
	}


	@Override
	public void downloadFile(IFile fileEntity, String outputPath, ICommandCallBack callBack) {

		// 判断是否十位转成8位

		if(fileEntity instanceof FileEntity){
			FileEntity entity = (FileEntity)fileEntity;

			// Route 1: a DownloadProxyFile drives its own commands through mCommandManager, so
			// nothing is queued here.
			if(checkDownloadProxyFile(entity))
			{
				mDownloadProxyFile = new DownloadProxyFile(mCommandManager,outputPath);
				mDownloadProxyFile.setCommandCallBack(callBack);
				mDownloadProxyFile.start(entity);

			}else {
				Command command;
				// Route 2: a 10-bit file that reached this branch is converted to 8-bit through
				// the response processor. Route 3: anything else is a direct USB download. A file
				// that is not a FileEntity gets no route and no callback.
				if(entity.getBits() == 10){//需要转8bit

					mResponseProxyProcessor = new DownloadProxyFileResponse(outputPath,entity.getDuration(),DownloadProxyFileResponse.DOWNLOAD_10BIT_TO_8BIT);
					command = mFileManager.downloadProxyFile(entity,mResponseProxyProcessor,"10bitTo8Bit");
					command.setCommandCallBack(callBack);

				}else {
					command = mFileManager.downloadFileUsb(entity, outputPath);
					command.setCommandCallBack(callBack);
				}
				mCommandManager.queueCommand(command);
			}
		}
	}

	@Override
	public IMediaPlayer getPlayBackPlayer(IFile file) {
		IMediaPlayer player ;
		if(file instanceof FileEntity){

			FileEntity entity = (FileEntity)file;
			// Case-sensitive suffix test: a URL ending in "MOV" gets the USB media player, and
			// every other URL gets the image player.
			if(entity.getFileUrl().endsWith("MOV")){
				player = new USbMediaPlayerImpl(mCommandManager);

				try {
					player.setDataSource(entity.getFileUrl());
				} catch (IOException e) {

					// The error is only logged and the player is still returned.
					e.printStackTrace();
				}
			}else {

				player = new ImagePlayBackPlayer(this,entity);
			}
		}else {
			throw new RuntimeException("invalid file type ");
		}

		return player;
	}

	@Override
	public void upgradeFirmware(String firmwareFilePath, IUpgradeCallBack upgradeCallBack) {

		// 限制相机低电不能做升级
		if(mState != null){
			StateItem stateItem = mState.getStateItem();
			if(stateItem != null){
				// Example: 25 is refused with "low_battery", 30 goes ahead, and a negative
				// capacity also goes ahead.
				int capacity = stateItem.batteryRemainCapacity;
				if (capacity >= 0 && capacity < 30){
					upgradeCallBack.transferFailure("low_battery");
					return;
				}
			}
		}

		// The upgrader is created once; each upgrade reports to the callback it was started with.
		if (mUpgradeImpl == null)
		{
			mUpgradeImpl = new UpgradeImpl(mCommandManager, upgradeCallBack);
		}
		// The callback is replaced on each upgrade, so progress goes to the latest caller.
		mUpgradeImpl.setUpgradeCallBack(upgradeCallBack);
		if(mHeartbeat != null){
			// The heartbeat is paused during the upload; stopUpgradeFirmware restarts it.
			mHeartbeat.pauseHeartBeat();
		}
		mUpgradeImpl.startUploadFile(firmwareFilePath);
	}


	@Override
	public void stopUpgradeFirmware(ICommandCallBack callBack) {

		if(mUpgradeImpl != null){
			mUpgradeImpl.stopUploadFile();
		}
		if(mHeartbeat != null){
			mHeartbeat.startHeartBeat();
		}
	}


	@Override
	public int getFirmwareVersionCode() {

		// Reads the cached info.
		return getInfo().firmwareVersionCode;
	}


	@Override
	public void changeShutterSupportList(int mode, String key) {

		// The reply object goes to the parameter manager whatever the result code.
		ICommandCallBack commandCallBack = new ICommandCallBack() {
			@Override
			public void onResult(int i, float v, Object o) {

				mCameraParameterManager.changeShutterSupportList(o);
			}
		};
		getSupportList(commandCallBack, "_shutterSpeedSupport");
	}


	@Override
	public void controlCameraScreen(boolean on) {

		Map<String,Object> aOption = new HashMap<String,Object>();

		// Sent as a boolean; the reply is only logged.
		aOption.put("_brightScreen",on);

		Command command = mOption.setOption(aOption);
		command.setCommandCallBack(new ICommandCallBack() {
			@Override
			public void onResult(int i, float v, Object o) {
				LogU.d("screen  result" + o);
			}
		});
		LogU.d("screen command " + command);
		mCommandManager.queueCommand(command);

	}

	@Override
	public void startImuCalibrate(ICommandCallBack commandCallBack) {
		Command command = mAction.imuCalibrate();
		command.setCommandCallBack(commandCallBack);
		mCommandManager.queueCommand(command);
	}

	/**
	 * call after handShake & connect success
	 */
	private void startHeartbeat(){

		if(mHeartbeat == null){
			// The Heartbeat is built once and reused; its disconnect event goes through
			// disConnect, and the camera's resulting disconnect event then clears mIsConnect.
			mHeartbeat = new Heartbeat(this, new ICameraEventCallBack() {
				@Override
				public void eventNotify(int eventId, Object obj) {

					// 22: connection failed
					if(eventId == KDEvent.EVENT_DISCONNECT)
					{
						disConnect();
					}
				}
			});
		}
		mHeartbeat.startHeartBeat();
	}


	private void stopHeartbeat(){

		if(mHeartbeat != null){
			mHeartbeat.stopHeartBeat();
		}
	}


	/**
	 * Internal bookkeeping runs before the app's callback, so isConnect already reflects the event
	 * when the app is told.
	 */
	protected void eventNotify(int eventId,Object obj) {

		switch (eventId)
		{
			// connected
			case KDEvent.EVENT_CONNECTED:
				startHeartbeat();
				mIsConnect = true;
				break;
			// connection failed / disconnected
			case KDEvent.EVENT_DISCONNECT:
			case KDEvent.USB_REMOVE:

				stopHeartbeat();
				if(mPreview != null)
				{
					// The command returned by stop is not queued here.
					mPreview.stop();
				}
				mIsConnect = false;
				break;
			default:
				break;
		}


		if (mEventCallBack != null)
		{
			mEventCallBack.eventNotify(eventId,obj);
		}
	}

	/**
	 * Runs the connection steps in a fixed order, each one started by a Handler message:
	 * handshake, support list, state.
	 */
	private class ConnectCamera
	{
		private static final  int MSG_HANDSHAKE = 100;
		private static final  int MSG_CAMERA_STATE = 101;
		private static final  int MSG_GET_SUPPORTLIST = 102;

		private ICameraConnectCallBack mCallBack = null;

		/**
		 * Written in command callbacks and read in handleMessage, so they are volatile.
		 */
		private volatile boolean mHandshakeSuccess = false;
		private volatile boolean mGetSupportList = false;
		private volatile boolean mGetCameraState = false;
		/**
		 * Post-increment check: a count of 10 still sends an 11th request, and the next call, with
		 * the count at 11, fails the connection, about 22 seconds in at the 2-second retry delay.
		 */
		private int mCurTryCount = 0;
		private static final int MAX_TRY_COUNT = 10;

		/**
		 * The no-argument Handler binds to the Looper of the thread that creates it, so connect
		 * must run on a thread that has one.
		 */
		private Handler mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case MSG_HANDSHAKE:

						handShake();
						break;

					case MSG_CAMERA_STATE:
						getCameraState();
						break;

					case MSG_GET_SUPPORTLIST:
						getAllSupportList();
						break;
					default:
						break;
				}
			}
		};


		public ConnectCamera(ICameraConnectCallBack connectCallBack)
		{
			mCallBack = connectCallBack;
		}

		private void connect()
		{
			mCurTryCount =0;
			mHandshakeSuccess = false;
			mGetSupportList = false;
			mGetCameraState = false;

			// The first handshake is sent at once; later ones come from the retry delay.
			mHandler.sendEmptyMessage(MSG_HANDSHAKE);
		}

		private void getCameraState(){

			getState(new ICommandCallBack() {
				@Override
				public void onResult(int result, float progress, Object o) {

					// Name and date are set before EVENT_CONNECTED reaches listeners.
					if(result >= 0){
						initCameraInfo();
						eventNotify(KDEvent.EVENT_CONNECTED,"");
						mCallBack.cameraConnectSuccess();
					}else {
						eventNotify(KDEvent.EVENT_DISCONNECT, "");
						mCallBack.cameraConnectFailure();
					}
				}
			});
		}

		// 握手 并 判断建立连接是否成功
		private void handShake(){
			// Past the limit, the connection is reported failed both as an event and through the
			// connect callback.
			if(mCurTryCount++ > MAX_TRY_COUNT){
				eventNotify(KDEvent.EVENT_DISCONNECT, "");
				mCallBack.cameraConnectFailure();
				return ;
			}

			getInfo(new ICommandCallBack()
			{
				@Override
				public void onResult(int result, float progress, Object o)
				{
					if (result >= 0)
					{
						mHandshakeSuccess = true;

						// A pending retry is removed once any handshake reply succeeds.
						if (mHandler.hasMessages(MSG_HANDSHAKE))
						{
							mHandler.removeMessages(MSG_HANDSHAKE);
						}
						setCameraConfigformInfo();
						// Retries can leave several info requests in flight, and this flag makes
						// only the first success start the support-list step.
						if (!mGetSupportList)
						{
							mGetSupportList = true;
							if (mHandler.hasMessages(MSG_GET_SUPPORTLIST))
							{
								mHandler.removeMessages(MSG_GET_SUPPORTLIST);
							}
							mHandler.sendEmptyMessage(MSG_GET_SUPPORTLIST);
						}
					}
				}
			});

			// The info reply normally comes later, so this check usually sees false and schedules
			// a retry, which a success later cancels.
			if (!mHandshakeSuccess)
			{
				if (mHandler.hasMessages(MSG_HANDSHAKE))
				{
					mHandler.removeMessages(MSG_HANDSHAKE);
				}
				mHandler.sendEmptyMessageDelayed(MSG_HANDSHAKE, 2000);
			}
		}


		/**
		 *  third party device is different  ect panda... need to set different config when get the camera info on connect
		 */
		private void setCameraConfigformInfo(){

			DeviceInfoItem deviceInfoItem = getInfo();
			if ((deviceInfoItem.serialNumber != null) && getInfo().serialNumber.startsWith("QE")){

				PresetTable.mConfig.put("key_panda_camera", true);
				PresetTable.mConfig.put("shoot_mode",PresetTable.PANDA_SHOOT_MODE);
				PresetTable.mConfig.put("key_live_10_bit",deviceInfoItem.live10Bit);
				PresetTable.mConfig.put("key_live_180_pro",deviceInfoItem.live180Pro);
				PresetTable.mConfig.put("set_live_bottom_logo",deviceInfoItem.supportSetLiveBottomLogo);
				PresetTable.mConfig.put("live_encoder_changeable",deviceInfoItem.supportLiveEncoderChangeable);
			}else {
				PresetTable.mConfig.put("shoot_mode",PresetTable.UNICORN_SHOOT_MODE);
			}
			PresetTable.mConfig.put("switch_mode_change_preview",deviceInfoItem.supportSwitchModeChangePreview);
			PresetTable.mConfig.put("key_sta_mode",deviceInfoItem.supportStaMode);
		}


		private void initCameraInfo(){

			setCameraName();
			setCameraDate();
		}

		private void setCameraName() {

			String name = null;
			String cameraSerialNumber = mInfo.getInfo().getSerialNumber();
			// Serials longer than 11 characters are cut, so a 14-character serial keeps its first
			// 11.
			if (cameraSerialNumber.length() > 11) {
				name = cameraSerialNumber.substring(0, 11);
			} else {
				name = cameraSerialNumber;
			}
			setName(name);
		}

		private void setCameraDate() {
			long currentTime = System.currentTimeMillis();
			Date date = new Date(currentTime);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			String dateString = formatter.format(date);
			TimeZone.getDefault().getDisplayName(false,
					TimeZone.SHORT);

			// The local time is sent in "yyyy:MM:dd HH:mm:ss" form with a fixed "+0:00" suffix.
			String dateWithZone = dateString + "+0:00";

			// Just set value to camera, not care about result
			setOptionValue(KDPropertyId.CAMERA_DATE, dateWithZone, new ICommandCallBack() {
				@Override
				public void onResult(int i, float v, Object o) {

				}
			});
		}

		private void getAllSupportList(){

			String[] aSupportList = PresetTable.aSupportList;
			getSupportList(new ICommandCallBack() {
				@Override
				public void onResult(int result, float progress, Object o) {

					if(result >= 0){
						// A successful reply that is not an ArrayList leaves the support list
						// unchanged but still moves on to the state step.
						if(o instanceof ArrayList){

							List<String> supportList = (List<String>)o;
							PresetTable.initSupportList(supportList);
						}
						if(!mGetCameraState){
							mGetCameraState =true;
							if (mHandler.hasMessages(MSG_CAMERA_STATE))
							{
								mHandler.removeMessages(MSG_CAMERA_STATE);
							}
							mHandler.sendEmptyMessage(MSG_CAMERA_STATE);
						}
					}else {
						eventNotify(KDEvent.EVENT_DISCONNECT,"");
						mCallBack.cameraConnectFailure();
					}
				}
			},aSupportList);
		}
	}



	/**
	 * 检查该文件是否满足转码条件
	 *
	 * @param file
	 * @return ture 表示支持转码
	 */
	private boolean checkDownloadProxyFile(FileEntity file)
	{

		// Proxy download is used when the file asks for it, when a 10-bit file meets a camera that
		// cannot convert to 8-bit, or for 10-bit 120 fps media. Example: a 10-bit 120 fps file
		// always takes the proxy route.
		return  file.getDownloadProxyFile() || (file.getBits() == 10 && !(getInfo().download10BitTo8bit))  || is10Bit4KMedia(file);
	}

	private boolean is10Bit4KMedia(FileEntity fileEntity){

		// True only for a 10-bit file at exactly 120 fps.
		return  fileEntity.getBits() == 10 && fileEntity.getFramerate() == 120 ;
	}

	@Override
	public void enterPlaybackNetMode(ICommandCallBack callBack) {

		Command command = mOption.enterPlaybackNet();
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}


	@Override
	public void changeCameraWifiMode(String uuid, final ICommandCallBack commandCallBack) {
		Command command = mAction.changeWifiMode(uuid);
		command.setCommandCallBack(commandCallBack);
		mCommandManager.queueCommand(command);
	}

	@Override
	public void enterSTAMode(String ssid, String password, ICommandCallBack callBack) {
		Command command = mAction.enterSTAMode(ssid,password);
		command.setCommandCallBack(callBack);
		mCommandManager.queueCommand(command);
	}

	@Override
	public void setBottomLogo(String filePath, String bottomName, ICommandCallBack callBack) {
		// A new uploader is made for each call and sends its own commands.
		UploadBottomLogo uploadLog = new UploadBottomLogo(mCommandManager,callBack);
		uploadLog.startUploadLogo(filePath,bottomName);
	}




	@Override
	public Preview getPreview(){
		return mPreview;
	}

	@Override
	public int getCalibrationMode()
	{
		// The same fixed value for every camera.
		return 0;
	}

	/**
	 * get imu data by pts.
	 * @param pts
	 */
	@Override
	public byte[] getImuDataByPts(long pts)
	{
		// An empty array, never null, whatever the pts.
		return new byte[0];
	}
}
