/*
 * Builds and caches the option lists a settings screen offers for each camera property. Each entry
 * pairs the value sent to the camera (parameterInSetting) with the label shown in preview
 * (uiStringInPreview). getParameterListByPropertyId maps a property id to one private getter. Each
 * getter fills its list on the first call, from PresetTable arrays through initParameter or from a
 * computed range, and returns the same list object on later calls. changeShutterSupportList can
 * refill the shutter list from a support list sent by the camera.
 */
package com.sydalix.unicorn.adapter;

import com.sydalix.bean.ItemParameterInfo;
import com.sydalix.camera.KDPropertyId;

import java.util.ArrayList;
import java.util.List;

public class UnicornParameterManager {

	/**
	 * Each list below stays null until its getter first runs and is then reused for the life of
	 * this manager; only shutter is refilled after that.
	 */
	private List<ItemParameterInfo> wb;

	private List<ItemParameterInfo> iso;

	private List<ItemParameterInfo> shutter;

	private List<ItemParameterInfo> ev;

	private List<ItemParameterInfo> powerOffTime;

	private List<ItemParameterInfo> exposureMode;

	private List<ItemParameterInfo> whiteBalanceMode;

	private List<ItemParameterInfo> sportMode;

	private List<ItemParameterInfo> tone;

	private List<ItemParameterInfo> sleepTime;

	private List<ItemParameterInfo> videoDepth;

	private List<ItemParameterInfo> fanSwitch;

	private List<ItemParameterInfo> photoFormat;

	private List<ItemParameterInfo> dng8Mode;

	private List<ItemParameterInfo> fps;

	private List<ItemParameterInfo> photoInterval;

	private List<ItemParameterInfo> videoInterval;

	private List<ItemParameterInfo> timer;

	private List<ItemParameterInfo> switchState;

	/**
	 * Returns the cached list for the id, building it on first use, and returns null for an id
	 * with no case. The caller gets the live list, so any change it makes shows up in later calls.
	 * VIDEO_SIZE maps to the fps list, filled from the aFpsAndResolution tables.
	 */
	public List<ItemParameterInfo> getParameterListByPropertyId(int prpopertyId) {
		List<ItemParameterInfo> parameterInfos = null;
		switch (prpopertyId) {
		case KDPropertyId.CAMERA_SLEEP_TIME:
			parameterInfos = getSleepTime();
			break;
		case KDPropertyId.CAMERA_POWER_OFF_TIME:
			parameterInfos = getPowerOffTime();
			break;
		case KDPropertyId.CAMERA_FAN_SWITCH:
			parameterInfos = getFanSwitch();
			break;
		case KDPropertyId.CAMERA_VIDEO_BIT_DEPTH:
			parameterInfos = getVideoDepth();
			break;
		case KDPropertyId.CAMERA_PARAMETER_PHOTO_TYPE:
			parameterInfos = getPhotoFormat();
			break;
		case KDPropertyId.CAMERA_PARAMETER_DNG_PHOTO_MODE:
			parameterInfos = getDng8Mode();
			break;
		case KDPropertyId.VIDEO_SIZE:
			parameterInfos = getFps();
			break;
		case KDPropertyId.CAMERA_PHOTO_TIMELAPSE_INTERVAL:
			parameterInfos = getPhotointerval();
			break;
		case KDPropertyId.APP_PARAMETER_TIMELAPSE_VIDEO:
			parameterInfos = getVideoInterval();
			break;
		case KDPropertyId.CAMERA_PIMA_DPC_CAPTURE_DELAY:
			parameterInfos = getTimer();
			break;
		case KDPropertyId.CAMERA_SWITCH_UNIT:
			parameterInfos = getSwitchState();
			break;
		case KDPropertyId.CAMERA_PARAMETER_EXP_MODE:
			parameterInfos = getExposureMode();
			break;
		case KDPropertyId.CAMERA_PARAMETER_EV: // ev
			parameterInfos = getEv();

			break;
		case KDPropertyId.CAMERA_PARAMETER_WB_MODE:
			parameterInfos = getWhiteBalanceMode();

			break;
		case KDPropertyId.CAMERA_PARAMETER_ISO:
			parameterInfos = getIso();
			break;
		case KDPropertyId.CAMERA_PARAMETER_EXP_TIME:
			parameterInfos = getShutter();

			break;
		case KDPropertyId.CAMERA_PARAMETER_WB:
			parameterInfos = getWb();

			break;
		case KDPropertyId.CAMERA_PARAMETER_SPORT_MODE:
			parameterInfos = getSportMode();
			break;
		case KDPropertyId.CAMERA_PARAMETER_TONE:
			parameterInfos = getTone();

			break;

		}
		return parameterInfos;
	}

	// 切换shutter支持的参数
	public void changeShutterSupportList(Object obj) {
		// Only an ArrayList whose first element is a SupportBean named "_shutterSpeedSupport"
		// yields names; null, an empty list or another support name leave shutter untouched.
		SupportBean bean = null;
		String[] supportName = null;
		if (obj != null && obj instanceof ArrayList) {
			List<SupportBean> list = (List<SupportBean>) obj;
			if (list != null && list.size() > 0)
				bean = list.get(0);
			if (bean != null) {
				if (bean.supportName.equals("_shutterSpeedSupport")) {
					supportName = PresetTable
							.JSONArrayToStringArray(bean.Supportlist);
				}
			}
		}
		// A support list of five or fewer names is ignored, so the previous shutter entries stay
		// in place.
		if (supportName != null && supportName.length > 5) {// 移除不放支持的参数
			// Clearing the list instead of replacing it keeps the object that getShutter handed
			// out earlier, so holders see the new entries; a new list is made only if shutter was
			// never built.
			if (shutter != null) {
				shutter.clear();
			} else {
				shutter = new ArrayList<ItemParameterInfo>();
			}
			// The camera's names serve as both value and label, with "s" added to the label only;
			// a reported "1/100" gives value "1/100" and label "1/100s".
			initParameter(supportName, supportName, shutter, "s");
		}
	}

	private List<ItemParameterInfo> getExposureMode() {
		if (exposureMode == null) {
			initExposureMode();
		}

		return exposureMode;
	}

	private void initExposureMode() {
		exposureMode = new ArrayList<ItemParameterInfo>();

		// Labels come from the preview table and values from the setting table, paired by index,
		// so both arrays must list the options in the same order.
		initParameter(PresetTable.aExposureModeInPreview,
				PresetTable.aExposureModeInSetting, exposureMode, null);

	}

	private List<ItemParameterInfo> getWhiteBalanceMode() {
		if (whiteBalanceMode == null) {
			initWhiteBalanceMode();
		}
		return whiteBalanceMode;
	}

	private void initWhiteBalanceMode() {
		whiteBalanceMode = new ArrayList<ItemParameterInfo>();
		// Passing the setting table twice makes each label the raw setting string.
		initParameter(PresetTable.aWhiteBalanceModeInSetting,
				PresetTable.aWhiteBalanceModeInSetting, whiteBalanceMode, null);

	}

	private List<ItemParameterInfo> getIso() {
		if (iso == null) {
			initIso();
		}
		return iso;
	}

	private void initIso() {
		iso = new ArrayList<ItemParameterInfo>();
		initParameter(PresetTable.aIsoInSetting, PresetTable.aIsoInSetting,
				iso, null);

	}

	private List<ItemParameterInfo> getShutter() {
		if (shutter == null) {
			initShutter();
		}
		return shutter;
	}

	private void initShutter() {
		shutter = new ArrayList<ItemParameterInfo>();
		String[] shutterInSetting = PresetTable.aShutterInSetting;
		initParameter(shutterInSetting, shutterInSetting, shutter, "s");
	}

	private List<ItemParameterInfo> getEv() {
		if (ev == null) {
			ev = new ArrayList<ItemParameterInfo>();
			initParameter(PresetTable.aEvInSetting, PresetTable.aEvInSetting,
					ev, null);

		}
		return ev;
	}

	private List<ItemParameterInfo> getTone() {
		if (tone == null) {
			tone = new ArrayList<ItemParameterInfo>();
			// Builds 65 entries for i = 0 through 64, with values -32 through 32 and the label
			// equal to the value; i = 0 gives "-32" and i = 32 gives "0".
			for (int i = 0; i <= 64; i++) {
				ItemParameterInfo i_item_parameterInfo = new ItemParameterInfo();

				i_item_parameterInfo.parameterInSetting = (i - 32) + "";

				i_item_parameterInfo.uiStringInPreview = (i - 32) + "";

				tone.add(i_item_parameterInfo);
			}
		}
		return tone;
	}

	// 2800 +i*100k
	private List<ItemParameterInfo> getWb() {
		if (wb == null) {
			wb = new ArrayList<ItemParameterInfo>();
			// Builds 47 entries, from 2800 up to 2800 + 46*100 = 7400, with the same number as the
			// label and no unit suffix.
			for (int i = 0; i < 47; i++) {
				ItemParameterInfo item_parameterInfo = new ItemParameterInfo();

				item_parameterInfo.parameterInSetting = (2800 + i * 100) + "";

				item_parameterInfo.uiStringInPreview = (2800 + i * 100) + "";

				wb.add(item_parameterInfo);

			}

		}
		return wb;
	}

	private List<ItemParameterInfo> getPhotoFormat() {
		if (photoFormat == null) {
			photoFormat = new ArrayList<ItemParameterInfo>();
			// An empty suffix still takes the non-null branch of initParameter but appends
			// nothing, so the labels match the preview table exactly.
			initParameter(PresetTable.aPhotoFormatInPreview,
					PresetTable.aPhotoFormatInSetting, photoFormat, "");

		}
		return photoFormat;

	}

	private List<ItemParameterInfo> getDng8Mode() {
		if (dng8Mode == null) {
			dng8Mode = new ArrayList<ItemParameterInfo>();
			initParameter(PresetTable.aDng8ModeInPreview,
					PresetTable.aDng8ModeInSetting, dng8Mode, "");

		}
		return dng8Mode;

	}

	private List<ItemParameterInfo> getFps() {
		if (fps == null) {
			fps = new ArrayList<ItemParameterInfo>();
			initParameter(PresetTable.aFpsAndResolutionInPreview,
					PresetTable.aFpsAndResolutionInSetting, fps, "");

		}
		return fps;

	}

	private List<ItemParameterInfo> getPhotointerval() {
		if (photoInterval == null) {
			photoInterval = new ArrayList<ItemParameterInfo>();

			// Appending "" turns each table element into a string, and that same string serves as
			// both value and label.
			for (int i = 0; i < PresetTable.aIntervalPhotoInSetting.length; i++) {
				ItemParameterInfo item_ItemParameterInfo = new ItemParameterInfo();
				item_ItemParameterInfo.parameterInSetting = PresetTable.aIntervalPhotoInSetting[i]
						+ "";
				item_ItemParameterInfo.uiStringInPreview = PresetTable.aIntervalPhotoInSetting[i]
						+ "";
				photoInterval.add(item_ItemParameterInfo);

			}
		}
		return photoInterval;

	}

	private List<ItemParameterInfo> getVideoInterval() {
		if (videoInterval == null) {
			videoInterval = new ArrayList<ItemParameterInfo>();

			for (int i = 0; i < PresetTable.aIntervalVideoInSetting.length; i++) {
				ItemParameterInfo item_ItemParameterInfo = new ItemParameterInfo();
				item_ItemParameterInfo.parameterInSetting = PresetTable.aIntervalVideoInSetting[i]
						+ "";
				item_ItemParameterInfo.uiStringInPreview = PresetTable.aIntervalVideoInSetting[i]
						+ "";
				videoInterval.add(item_ItemParameterInfo);

			}
		}
		return videoInterval;

	}

	private List<ItemParameterInfo> getTimer() {
		if (timer == null) {
			timer = new ArrayList<ItemParameterInfo>();

			for (int i = 0; i < PresetTable.aTimerInSetting.length; i++) {
				ItemParameterInfo item_ItemParameterInfo = new ItemParameterInfo();
				item_ItemParameterInfo.parameterInSetting = PresetTable.aTimerInSetting[i]
						+ "";
				item_ItemParameterInfo.uiStringInPreview = PresetTable.aTimerInSetting[i]
						+ "";
				timer.add(item_ItemParameterInfo);

			}
		}
		return timer;

	}

	private List<ItemParameterInfo> getSportMode() {
		if (sportMode == null) {
			sportMode = new ArrayList<ItemParameterInfo>();
			initParameter(PresetTable.aSportsModeInPreview,
					PresetTable.aSportsModeInSetting, sportMode, null);

		}
		return sportMode;
	}

	private List<ItemParameterInfo> getPowerOffTime() {
		if (powerOffTime == null) {
			powerOffTime = new ArrayList<ItemParameterInfo>();
			initParameter(PresetTable.aPowerOffTimeInSetting,
					PresetTable.aPowerOffTimeInSetting, powerOffTime, null);

		}
		return powerOffTime;

	}

	private List<ItemParameterInfo> getSleepTime() {
		if (sleepTime == null) {
			sleepTime = new ArrayList<ItemParameterInfo>();
			initParameter(PresetTable.aSleepTimeInSetting,
					PresetTable.aSleepTimeInSetting, sleepTime, null);

		}
		return sleepTime;

	}

	private List<ItemParameterInfo> getFanSwitch() {
		if (fanSwitch == null) {
			fanSwitch = new ArrayList<ItemParameterInfo>();
			initParameter(PresetTable.aLiveFanInSetting,
					PresetTable.aLiveFanInSetting, fanSwitch, null);

		}
		return fanSwitch;

	}

	private List<ItemParameterInfo> getVideoDepth() {
		if (videoDepth == null) {
			videoDepth = new ArrayList<ItemParameterInfo>();
			initParameter(PresetTable.aVideoDepthInSetting,
					PresetTable.aVideoDepthInSetting, videoDepth, null);

		}
		return videoDepth;

	}

	private List<ItemParameterInfo> getSwitchState() {
		if (switchState == null) {
			switchState = new ArrayList<ItemParameterInfo>();
			initParameter(PresetTable.aSwitchState,
					PresetTable.aSwitchState, switchState, null);

		}
		return switchState;

	}

	/**
	 * Adds one entry per index of uiStringInPreview to list without clearing it first, taking
	 * parameterInSetting at the same index. A shorter parameterInSetting throws
	 * ArrayIndexOutOfBoundsException partway through and leaves the entries added so far. A
	 * non-null uiString is appended to the label only.
	 */
	private void initParameter(String[] uiStringInPreview,
			String[] parameterInSetting, List<ItemParameterInfo> list,
			String uiString) {
		for (int i = 0; i < uiStringInPreview.length; i++) {
			ItemParameterInfo item_parameterInfo = new ItemParameterInfo();
			item_parameterInfo.parameterInSetting = parameterInSetting[i];
			item_parameterInfo.uiStringInPreview = uiStringInPreview[i];
			if (uiString != null)
				item_parameterInfo.uiStringInPreview += uiString;

			list.add(item_parameterInfo);

		}
	}
}
