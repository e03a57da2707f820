/*
 * Stand-in for the camera device: the logic of a 360° camera that the SDK drives with OSC-style
 * JSON commands. It keeps options, state (battery, storage, shooting) and files (in memory or in
 * a folder it is given) and answers every command from that state. It is not the camera's
 * firmware. Transport-free: StandInCamera serves it over TCP, StandInStream over any byte stream
 * (USB), and answer(api, body) serves HTTP.
 */
package com.sydalix.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInDevice {
    /** Packet types: JSON text, and raw data in either direction (uploads, file downloads). */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_DATA = 2;
    /** The session the live preview is answered and streamed on. */
    public static final int PREVIEW_SESSION = 0x4001;
    public static final int CHUNK_SIZE = 64 * 1024;
    public static final String URL_PREFIX = "/DCIM/Camera01/";
    /** setStream keys: the live preview, and the playback of a file (prefix + its fileUrl). */
    public static final String PREVIEW = "preview";
    public static final String PLAYBACK = "playback:";

    /** Where the device's packets go: one call per packet. */
    public interface PacketSink {
        void send(int sessionId, int end, int type, byte[] payload) throws IOException;
    }

    /** One packet of a stream the device plays out (preview, proxy download). */
    public static class Chunk {
        public final int type;
        public final byte[] data;

        public Chunk(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * What a command is answered with: JSON text, or a file's bytes, or a stream of packets
     * (after the JSON text, if any).
     */
    public static class Reply {
        public String json;
        public byte[] data;
        public List<Chunk> stream;
    }

    // identity
    public String serialNumber = "QC0123456789AB";
    public String model = "Stand-in 360";
    public String firmwareVersion = "U0U3.2.1";
    public String[] lens4k = {"4k-lens-1:1.000,0.000", "4k-lens-2:1.000,0.000"};
    public String[] lens8k = {"8k-lens-1:1.000,0.000", "8k-lens-2:1.000,0.000"};
    public int proxyLevel = 1;

    // state
    public double batteryLevel = 0.8;
    public boolean batteryCharging = false;
    public long storageTotal = 32L * 1024 * 1024 * 1024;
    public final String storageUri = "sd_card0";
    public boolean networkAvailable = true;

    private final JSONObject mOptions = new JSONObject();
    private final File mFolder;
    private final Map<String, byte[]> mFiles = new TreeMap<>();
    private final Map<String, JSONObject> mFileMeta = new LinkedHashMap<>();
    private final Map<String, byte[]> mThumbnails = new LinkedHashMap<>();
    private final Map<String, List<Chunk>> mStreams = new LinkedHashMap<>();
    private int mFileCounter = 0;

    private boolean mShooting;
    private long mShootStart;
    private boolean mLive;
    private boolean mPreviewing;
    private int mSuperHdrCount;
    private int mTimeLapseCount;
    private int mHandShakes;
    private int mImuCalibrations;
    private int mStateChanges;
    private String mPlaying;
    private boolean mPlaybackPaused;
    private String mWifiUuid;
    private String mStaSsid;
    private boolean mPlaybackNet;

    // uploads: the session id data arrives on, the file being received, and the finished files
    private int mUploadSession = -1;
    private String mUploadName;
    private ByteArrayOutputStream mUploadData;
    private final Map<String, byte[]> mUploads = new LinkedHashMap<>();
    private String mFirmware;
    private String[] mLogo;

    private final List<JSONObject> mReceived = new ArrayList<>();

    /** Files kept in memory. */
    public StandInDevice() {
        this(null);
    }

    /** Files kept in folder (created if missing); null keeps them in memory. */
    public StandInDevice(File folder) {
        mFolder = folder;
        if (folder != null) {
            folder.mkdirs();
        }
        try {
            mOptions.put("captureMode", "image");
            mOptions.put("exposureProgram", 2);
            mOptions.put("exposureCompensation", 0.0);
            mOptions.put("_shutterSpeed", "1/125");
            mOptions.put("iso", 100);
            mOptions.put("whiteBalance", "auto");
            mOptions.put("_whiteBalanceTemperature", 5000);
            mOptions.put("_whiteBalanceTint", 0);
            mOptions.put("exposureDelay", 0);
            mOptions.put("captureInterval", 5);
            mOptions.put("fileFormat", new JSONObject("{\"type\":\"jpeg\",\"width\":7680,\"height\":3840}"));
            mOptions.put("_lightFrequency", "50");
            mOptions.put("_sportModeType", 0);
            mOptions.put("_liveProParam", new JSONObject());
            mOptions.put("_dng8Format", "normal");
            mOptions.put("_liveProMode", "360live");
            mOptions.put("_sleepTime", 60);
            mOptions.put("_powerOffTime", 300);
            mOptions.put("_fanSwitch", "auto");
            mOptions.put("_videoBitDepth", 8);
            mOptions.put("_brightScreen", true);
            mOptions.put("dateTimeZone", "");
            mOptions.put("gpsInfo", new JSONObject());
            mOptions.put("_shutterSpeedSupport", new JSONArray("[\"1/8000\",\"1/4000\",\"1/2000\","
                    + "\"1/1000\",\"1/500\",\"1/250\",\"1/125\",\"1/60\",\"1/30\",\"1/15\",\"1/8\"]"));
            mOptions.put("isoSupport", new JSONArray("[100,200,400,800,1600,3200]"));
            mOptions.put("exposureProgramSupport", new JSONArray("[1,2,4,9]"));
            mOptions.put("whiteBalanceSupport", new JSONArray("[\"auto\",\"incandescent\","
                    + "\"fluorescent\",\"daylight\",\"cloudy-daylight\"]"));
            mOptions.put("exposureCompensationSupport", new JSONArray("[-2.0,-1.7,-1.3,-1.0,-0.7,"
                    + "-0.3,0.0,0.3,0.7,1.0,1.3,1.7,2.0]"));
            mOptions.put("captureModeSupport", new JSONArray("[\"image\",\"dng8\",\"superhdr\",\"video\","
                    + "\"interval\",\"interval_video\",\"livepro\"]"));
            mOptions.put("fileFormatSupport", new JSONArray("[{\"type\":\"jpeg\",\"width\":7680,"
                    + "\"height\":3840},{\"type\":\"mp4\",\"width\":7680,\"height\":3840,\"framerate\":30}]"));
            mOptions.put("_dng8FormatSupport", new JSONArray("[\"normal\",\"express\"]"));
            mOptions.put("_sleepTimeSupport", new JSONArray("[0,30,60,180,300]"));
            mOptions.put("_powerOffTimeSupport", new JSONArray("[0,60,180,300,600]"));
            mOptions.put("_fanSwitchSupport", new JSONArray("[\"off\",\"on\",\"auto\"]"));
            mOptions.put("_videoBitDepthSupport", new JSONArray("[8,10]"));
            mOptions.put("_sportModeTypeSupport", new JSONArray("[0,1]"));
            mOptions.put("_lightFrequencySupport", new JSONArray("[\"50\",\"60\"]"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- what it keeps, for tests

    /** Every command received, in order: {"api", "name", "parameters", "sessionId"}. */
    public synchronized List<JSONObject> received() {
        return new ArrayList<>(mReceived);
    }

    /** The names ("camera.takePicture", or the api for info/state) of the commands received. */
    public synchronized List<String> receivedNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject c : mReceived) {
            names.add(c.optString("name", c.optString("api")));
        }
        return names;
    }

    public synchronized Object option(String key) {
        return mOptions.opt(key);
    }

    public synchronized List<String> fileNames() {
        List<String> names = new ArrayList<>();
        if (mFolder != null) {
            String[] list = mFolder.list();
            if (list != null) {
                java.util.Arrays.sort(list);
                for (String n : list) {
                    if (new File(mFolder, n).isFile()) {
                        names.add(n);
                    }
                }
            }
        } else {
            names.addAll(mFiles.keySet());
        }
        return names;
    }

    public synchronized byte[] fileData(String name) {
        if (mFolder != null) {
            File f = new File(mFolder, name);
            try {
                return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            } catch (IOException e) {
                return null;
            }
        }
        return mFiles.get(name);
    }

    /** Files completed through camera._uploadFile, by file name. */
    public synchronized byte[] uploaded(String fileName) {
        return mUploads.get(fileName);
    }

    public synchronized String firmwareInstalled() {
        return mFirmware;
    }

    public synchronized boolean isShooting() {
        return mShooting;
    }

    public synchronized boolean isLive() {
        return mLive;
    }

    public synchronized boolean isPreviewing() {
        return mPreviewing;
    }

    // ---------------------------------------------------------------- setting it up

    /** Stores a file; meta may give width, height, bits, framerate, duration, lat, lng. */
    public synchronized void addFile(String name, byte[] data, JSONObject meta) {
        if (mFolder != null) {
            try {
                Files.write(new File(mFolder, name).toPath(), data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            mFiles.put(name, data);
        }
        if (meta != null) {
            mFileMeta.put(name, meta);
        }
        mStateChanges++;
    }

    /** Takes exposureCompensation as the Rhino camera does from the facade over USB: 19 + 22.5·EV, EV -2..2. */
    public synchronized void takeRhinoEv() {
        JSONArray scale = new JSONArray();
        for (int v = -26; v <= 64; v++) {
            scale.put(v);
        }
        try {
            mOptions.put("exposureCompensationSupport", scale);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setThumbnail(String name, byte[] jpeg) {
        mThumbnails.put(name, jpeg);
    }

    /**
     * The packets played out for the live preview (key PREVIEW), a file's proxy download (key: its
     * fileUrl) or a file's playback (PLAYBACK + fileUrl).
     */
    public synchronized void setStream(String key, List<Chunk> chunks) {
        mStreams.put(key, chunks);
    }

    // ---------------------------------------------------------------- packet level (TCP, USB)

    /**
     * Takes one packet from the host and sends the answer packets to out. Text packets are
     * {"api", "body"} with the JSON body as a string; data packets belong to an upload.
     */
    public void onPacket(int sessionId, int end, int type, byte[] payload, PacketSink out) throws IOException {
        if (type != TYPE_TEXT) {
            synchronized (this) {
                if (sessionId == mUploadSession && mUploadData != null) {
                    mUploadData.write(payload, 0, payload.length);
                }
            }
            return;
        }
        String api;
        String body;
        try {
            JSONObject envelope = new JSONObject(new String(payload, "UTF-8"));
            api = envelope.optString("api");
            body = envelope.optString("body", "");
        } catch (JSONException e) {
            out.send(sessionId, 1, TYPE_TEXT, error("", "invalidParameterValue", "not JSON").getBytes("UTF-8"));
            return;
        }
        Reply reply = answer(api, body, sessionId);
        boolean streaming = reply.stream != null && !reply.stream.isEmpty();
        if (reply.json != null) {
            out.send(sessionId, streaming ? 0 : 1, TYPE_TEXT, reply.json.getBytes("UTF-8"));
        }
        if (reply.data != null) {
            int off = 0;
            do {
                int len = Math.min(CHUNK_SIZE, reply.data.length - off);
                byte[] chunk = new byte[len];
                System.arraycopy(reply.data, off, chunk, 0, len);
                off += len;
                out.send(sessionId, off >= reply.data.length ? 1 : 0, TYPE_DATA, chunk);
            } while (off < reply.data.length);
        }
        if (streaming) {
            // the preview stream never ends; a proxy download ends with its last packet
            boolean ends = sessionId != PREVIEW_SESSION;
            for (int i = 0; i < reply.stream.size(); i++) {
                Chunk c = reply.stream.get(i);
                out.send(sessionId, ends && i == reply.stream.size() - 1 ? 1 : 0, c.type, c.data);
            }
        }
    }

    // ---------------------------------------------------------------- command level (HTTP too)

    /** Answers one command: api is the OSC path, body the JSON text ("" for info and state). */
    public Reply answer(String api, String body) {
        return answer(api, body, -1);
    }

    private synchronized Reply answer(String api, String body, int sessionId) {
        Reply reply = new Reply();
        JSONObject command;
        try {
            command = body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject record = new JSONObject(command.toString());
            record.put("api", api);
            record.put("sessionId", sessionId);
            mReceived.add(record);
        } catch (JSONException e) {
            reply.json = error("", "invalidParameterValue", "body is not JSON");
            return reply;
        }
        try {
            if ("/osc/info".equals(api)) {
                reply.json = info().toString();
            } else if ("/osc/state".equals(api)) {
                reply.json = state().toString();
            } else if ("/osc/commands/execute".equals(api)) {
                String name = command.optString("name");
                JSONObject parameters = command.optJSONObject("parameters");
                execute(name, parameters == null ? new JSONObject() : parameters, reply);
            } else {
                reply.json = error("", "unknownCommand", "no such api " + api);
            }
        } catch (JSONException e) {
            reply.json = error(command.optString("name"), "invalidParameterValue", e.getMessage());
        }
        return reply;
    }

    private JSONObject info() throws JSONException {
        JSONObject info = new JSONObject();
        info.put("manufacturer", "Stand-in");
        info.put("model", model);
        info.put("serialNumber", serialNumber);
        info.put("firmwareVersion", firmwareVersion);
        info.put("supportUrl", "");
        info.put("gps", true);
        info.put("gyro", true);
        info.put("api", new JSONArray("[\"/osc/info\",\"/osc/state\",\"/osc/commands/execute\"]"));
        info.put("apiLevel", new JSONArray("[2]"));
        info.put("endpoints", new JSONObject("{\"httpPort\":80,\"httpUpdatesPort\":80}"));
        info.put("_supportStaMode", true);
        info.put("_supportFunction", new JSONArray("[\"SetLiveBottomLogo\",\"SwitchModeChangePreview\"]"));
        info.put("_supportFileProxyLevel", proxyLevel);
        JSONObject calibration = new JSONObject();
        calibration.put("4k", new JSONObject().put("len1", lens4k[0]).put("len2", lens4k[1]));
        calibration.put("8k", new JSONObject().put("len1", lens8k[0]).put("len2", lens8k[1]));
        info.put("_calibaration", calibration);
        return info;
    }

    private JSONObject state() throws JSONException {
        long used = 0;
        for (String n : fileNames()) {
            used += fileData(n).length;
        }
        JSONObject s = new JSONObject();
        s.put("batteryLevel", batteryLevel);
        s.put("_batteryCharging", batteryCharging);
        s.put("storageUri", storageUri);
        s.put("storageChanged", false);
        s.put("_storageMode", "sd_card");
        s.put("_SDCardAvailable", true);
        s.put("_sdcardTotalMemery", storageTotal / (1024.0 * 1024.0));
        s.put("_sdcardAvailableMemery", (storageTotal - used) / (1024.0 * 1024.0));
        s.put("_isShooting", mShooting);
        s.put("_captureMode", mOptions.optString("captureMode"));
        s.put("_networkAvailable", networkAvailable);
        s.put("_timeLapseCount", mTimeLapseCount);
        s.put("_superHdrCount", mSuperHdrCount);
        s.put("_recordingKeepTime", mShooting ? (System.currentTimeMillis() - mShootStart) / 1000 : 0);
        s.put("_liveProMode", mOptions.optString("_liveProMode"));
        s.put("_hdmiIn", false);
        return new JSONObject().put("fingerprint", "FIG_" + mStateChanges).put("state", s);
    }

    private void execute(String name, JSONObject p, Reply reply) throws JSONException {
        JSONObject results = new JSONObject();
        String fail = null;
        switch (name) {
            case "camera.setOptions": {
                JSONObject options = p.getJSONObject("options");
                fail = checkOptions(options);
                if (fail == null) {
                    for (Iterator<String> it = options.keys(); it.hasNext(); ) {
                        String key = it.next();
                        mOptions.put(key, options.get(key));
                    }
                    mStateChanges++;
                }
                break;
            }
            case "camera.getOptions": {
                JSONArray names = p.getJSONArray("optionNames");
                JSONObject values = new JSONObject();
                for (int i = 0; i < names.length() && fail == null; i++) {
                    String key = names.optString(i);
                    if (!mOptions.has(key)) {
                        fail = "invalidParameterName:" + key;
                    } else {
                        values.put(key, mOptions.get(key));
                    }
                }
                results.put("options", values);
                break;
            }
            // Here entryCount defaults to no limit and maxThumbSize is ignored, while OSC API
            // level 2 makes both required for camera.listFiles; every entry also gets an empty
            // thumbnail, whatever size is asked for.
            case "camera.listFiles": {
                String fileType = p.optString("fileType", "all");
                int start = p.optInt("startPosition", 0);
                int count = p.optInt("entryCount", Integer.MAX_VALUE);
                List<String> matching = new ArrayList<>();
                for (String n : fileNames()) {
                    if ("all".equals(fileType) || fileType.equals(kind(n))) {
                        matching.add(n);
                    }
                }
                JSONArray entries = new JSONArray();
                for (int i = start; i < matching.size() && entries.length() < count; i++) {
                    entries.put(entry(matching.get(i)));
                }
                results.put("entries", entries);
                results.put("totalEntries", matching.size());
                break;
            }
            case "camera.delete": {
                JSONArray urls = p.getJSONArray("fileUrls");
                List<String> names = new ArrayList<>();
                for (int i = 0; i < urls.length() && fail == null; i++) {
                    String n = nameOf(urls.optString(i));
                    if (n == null) {
                        fail = "invalidParameterValue:no file " + urls.optString(i);
                    }
                    names.add(n);
                }
                if (fail == null) {
                    for (String n : names) {
                        deleteFile(n);
                    }
                    results.put("fileUrls", urls);
                }
                break;
            }
            case "camera._formatStorage":
                if (!storageUri.equals(p.optString("deviceType"))) {
                    fail = "invalidParameterValue:no storage " + p.optString("deviceType");
                } else {
                    for (String n : fileNames()) {
                        deleteFile(n);
                    }
                }
                break;
            case "camera.takePicture": {
                String mode = mOptions.optString("captureMode");
                if (mShooting) {
                    fail = "disabledCommand:shooting";
                    break;
                }
                if ("superhdr".equals(mode)) {
                    mSuperHdrCount++;
                }
                String file = newFile("dng8".equals(mode) ? "DNG" : "IMG", "dng8".equals(mode) ? "DNG" : "JPG",
                        ("picture " + mOptions.optString("fileFormat") + " iso " + mOptions.opt("iso")).getBytes());
                results.put("fileUrl", URL_PREFIX + file);
                break;
            }
            case "camera.startCapture":
                if (mShooting) {
                    fail = "disabledCommand:already shooting";
                } else {
                    mShooting = true;
                    mShootStart = System.currentTimeMillis();
                    mStateChanges++;
                }
                break;
            case "camera.stopCapture":
                if (!mShooting) {
                    fail = "disabledCommand:not shooting";
                } else {
                    mShooting = false;
                    String mode = mOptions.optString("captureMode");
                    if (mode.startsWith("interval")) {
                        mTimeLapseCount++;
                    }
                    long ms = System.currentTimeMillis() - mShootStart;
                    String file = newFile("VID", "MOV", ("video " + mode + " " + ms + " ms").getBytes());
                    results.put("fileUrls", new JSONArray().put(URL_PREFIX + file));
                }
                break;
            case "camera._startLive":
            case "camera._stopLive": {
                boolean start = name.equals("camera._startLive");
                if (mLive == start) {
                    fail = "disabledCommand:live is " + (mLive ? "on" : "off");
                } else {
                    mLive = start;
                    mStateChanges++;
                }
                results.put("live", mLive);
                break;
            }
            case "camera._handShake":
                results.put("handShakes", ++mHandShakes);
                results.put("serialNumber", serialNumber);
                break;
            case "camera._imuCalibrate":
                if (mShooting) {
                    fail = "disabledCommand:shooting";
                } else {
                    results.put("calibrations", ++mImuCalibrations);
                }
                break;
            case "camera._changeWifiMode":
                mWifiUuid = p.getString("uuid");
                results.put("uuid", mWifiUuid);
                break;
            case "camera._enterStaMode":
                if (p.optString("ssid").isEmpty()) {
                    fail = "invalidParameterValue:ssid";
                } else {
                    mStaSsid = p.getString("ssid");
                    results.put("ssid", mStaSsid);
                }
                break;
            case "camera._enterPlaybackNet":
                mPlaybackNet = true;
                results.put("playbackNet", true);
                break;
            case "camera._downloadFile":
            case "camera._getThumbnail": {
                String n = nameOf(p.optString("fileUri"));
                if (n == null) {
                    fail = "invalidParameterValue:no file " + p.optString("fileUri");
                } else {
                    byte[] thumb = mThumbnails.get(n);
                    reply.data = name.equals("camera._getThumbnail") && thumb != null ? thumb : fileData(n);
                    return;
                }
                break;
            }
            case "camera._downloadProxyFile": {
                List<Chunk> stream = mStreams.get(p.optString("fileUri"));
                if (stream == null || stream.isEmpty()) {
                    fail = "invalidParameterValue:no proxy for " + p.optString("fileUri");
                } else {
                    reply.stream = stream;
                    return;
                }
                break;
            }
            case "camera._stopDownloadFile":
            case "camera._stopDownloadProxyFile":
                break;
            case "camera._startRtspLivePreview":
                mPreviewing = true;
                results.put("options", p.optJSONObject("options"));
                reply.stream = mStreams.containsKey(PREVIEW) ? mStreams.get(PREVIEW) : new ArrayList<Chunk>();
                break;
            case "camera._stopRtspLivePreview":
                mPreviewing = false;
                break;
            case "camera._setPlaybackSource": {
                String n = nameOf(p.optString("fileUri"));
                if (n == null) {
                    fail = "invalidParameterValue:no file " + p.optString("fileUri");
                } else {
                    mPlaying = p.getString("fileUri");
                    results.put("duration", entry(n).optLong("duration"));
                }
                break;
            }
            case "camera._startPlayback":
                if (mPlaying == null) {
                    fail = "disabledCommand:no playback source";
                } else {
                    mPlaybackPaused = false;
                    reply.stream = mStreams.get(PLAYBACK + mPlaying);
                }
                break;
            case "camera._pausePlayback":
            case "camera._resumePlayback":
                if (mPlaying == null) {
                    fail = "disabledCommand:not playing";
                } else {
                    mPlaybackPaused = name.equals("camera._pausePlayback");
                    results.put("paused", mPlaybackPaused);
                }
                break;
            case "camera._seekPlayback": {
                long position = p.optLong("position", -1);
                String n = mPlaying == null ? null : nameOf(mPlaying);
                if (n == null || position < 0 || position > entry(n).optLong("duration")) {
                    fail = "invalidParameterValue:position " + position;
                } else {
                    results.put("position", position);
                }
                break;
            }
            case "camera._stopPlayback":
                mPlaying = null;
                break;
            case "camera._uploadFile":
                fail = upload(p.getJSONObject("options"));
                break;
            case "camera._updateFirmware": {
                String file = p.getJSONObject("options").optString("fileName");
                if (!mUploads.containsKey(file)) {
                    fail = "invalidParameterValue:not uploaded " + file;
                } else {
                    mFirmware = file;
                }
                break;
            }
            case "camera._setLive360Logo": {
                JSONObject o = p.getJSONObject("options");
                if (!mUploads.containsKey(o.optString("fileName"))) {
                    fail = "invalidParameterValue:not uploaded " + o.optString("fileName");
                } else {
                    mLogo = new String[]{o.optString("fileName"), o.optString("subName")};
                }
                break;
            }
            default:
                fail = "unknownCommand:" + name;
        }
        if (fail != null) {
            int colon = fail.indexOf(':');
            reply.json = error(name, fail.substring(0, colon), fail.substring(colon + 1));
        } else {
            reply.json = new JSONObject().put("name", name).put("state", "done").put("results", results).toString();
        }
    }

    private String upload(JSONObject o) {
        String action = o.optString("action");
        if ("begin".equals(action)) {
            mUploadName = o.optString("fileName");
            mUploadSession = Integer.parseInt(o.optString("sessionId", "-1"));
            mUploadData = new ByteArrayOutputStream();
            return null;
        }
        if (mUploadData == null) {
            return "disabledCommand:no upload begun";
        }
        if ("end".equals(action)) {
            CRC32 crc = new CRC32();
            byte[] data = mUploadData.toByteArray();
            crc.update(data, 0, data.length);
            mUploadData = null;
            mUploadSession = -1;
            if (!String.valueOf(crc.getValue()).equals(o.optString("CRC32"))) {
                return "invalidParameterValue:CRC32 mismatch, received " + data.length + " bytes";
            }
            mUploads.put(mUploadName, data);
            return null;
        }
        if ("stop".equals(action)) {
            mUploadData = null;
            mUploadSession = -1;
            return null;
        }
        return "invalidParameterValue:action " + action;
    }

    /** A value outside the option's "...Support" list is refused. */
    private String checkOptions(JSONObject options) {
        for (Iterator<String> it = options.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONArray allowed = mOptions.optJSONArray(key + "Support");
            Object value = options.opt(key);
            if (allowed == null || value instanceof JSONObject) {
                continue;
            }
            boolean found = false;
            for (int i = 0; i < allowed.length() && !found; i++) {
                Object a = allowed.opt(i);
                found = a instanceof Number && value instanceof Number
                        ? ((Number) a).doubleValue() == ((Number) value).doubleValue()
                        : String.valueOf(a).equals(String.valueOf(value));
            }
            if (!found) {
                return "invalidParameterValue:" + key + "=" + value;
            }
        }
        return null;
    }

    private String kind(String name) {
        String n = name.toUpperCase();
        return n.endsWith(".MOV") || n.endsWith(".MP4") ? "video" : "image";
    }

    private JSONObject entry(String name) throws JSONException {
        boolean video = "video".equals(kind(name));
        JSONObject e = new JSONObject();
        e.put("name", name);
        e.put("fileUrl", URL_PREFIX + name);
        e.put("size", (long) fileData(name).length);
        // The time stamped is when the listing is made, not when the file was stored, unlike OSC,
        // where an entry's dateTimeZone is the file's creation time; the same file shows a new
        // time on every listing.
        e.put("dateTimeZone", new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date()) + "+0:00");
        e.put("width", 7680);
        e.put("height", 3840);
        e.put("bits", 8);
        e.put("framerate", video ? 30 : 0);
        e.put("duration", 0);
        e.put("isProcessed", true);
        e.put("thumbnail", "");
        e.put("previewUrl", "");
        JSONObject meta = mFileMeta.get(name);
        if (meta != null) {
            for (Iterator<String> it = meta.keys(); it.hasNext(); ) {
                String key = it.next();
                e.put(key, meta.get(key));
            }
        }
        return e;
    }

    private String nameOf(String url) {
        String n = url.startsWith(URL_PREFIX) ? url.substring(URL_PREFIX.length()) : url;
        return fileData(n) != null ? n : null;
    }

    private String newFile(String prefix, String ext, byte[] data) {
        String name;
        do {
            name = String.format("%s_%04d.%s", prefix, ++mFileCounter, ext);
        } while (fileData(name) != null);
        addFile(name, data, null);
        return name;
    }

    private void deleteFile(String name) {
        if (mFolder != null) {
            new File(mFolder, name).delete();
        } else {
            mFiles.remove(name);
        }
        mFileMeta.remove(name);
        mThumbnails.remove(name);
        mStateChanges++;
    }

    private static String error(String name, String code, String message) {
        try {
            return new JSONObject().put("name", name).put("state", "error")
                    .put("error", new JSONObject().put("code", code).put("message", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
