/*
 * Builds the HTTP POST commands that start and stop the camera's live preview, and splits up the
 * binary stream that comes back. start makes a VideoDecoder on the given surface, set up with 960,
 * 1920 and 30. It returns a command whose stream responses come back into handleResponse. stop
 * releases that decoder and returns a command answered by an ExecuteResponseProcessor. The
 * isPreviewing flag ties them together: start sets it when it makes a decoder, stop clears it, and
 * while it is false every stream buffer is dropped. Bit rate, preview mode and Wi-Fi connect mode
 * from the setters are read only when a request is built.
 */
package com.sydalix.unicorn.osc.preview;

import android.os.Environment;
import android.view.Surface;

import com.sydalix.bean.AudioPacket;
import com.sydalix.camera.ICommandCallBack;
import com.sydalix.camera.IPreview;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;
import com.sydalix.unicorn.cmdengin.Request;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.http.PresetHttpHeader;
import com.sydalix.unicorn.http.receiver.StreamResponseReceiver;
import com.sydalix.unicorn.osc.SessionID;
import com.sydalix.unicorn.osc.decoder.VideoDecoder;
import com.sydalix.unicorn.osc.response.ExecuteResponseProcessor;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Kandao 视频直播预览命令执行类</br> 此类完成直播预览相关命令的配置，并且完成直播视频的数据解码。</br> 其中，解码由 {@link VideoDecoder}
 * 负责
 * 
 */
public class Preview implements IPreview, IResponseProcessor, SessionID {
  private static final String API = "/osc/commands/execute";
  private static final String START_PREVIEW = "camera._startRtspLivePreview";
  private static final String STOP_PREVIEW = "camera._stopRtspLivePreview";
  /**
   * Session ids for the start and stop commands; PreviewIjk declares its own fields with the same
   * values.
   */
  private static final short SESSION_PREVIEW_START = 16385;
  private static final short SESSION_PREVIEW_STOP = 16386;
  // trailing bytes of a stream packet that hold the pts
  private static final int PTS_BIT_COUNT = 8;

  // 10Mbps
  public static final int BITRATE_10M = 10;
  // 30Mbps
  public static final int BITRATE_30M = 30;

  public static final int BITRATE_4M = 4;
  
  //1920 *3840 
  public static  final  String RESOLUTION_4K = "1920*3840";
//960x1920
  public static  final  String RESOLUTION_2K = "960*1920";
  

  /**
   * Connection modes compared in getRequest; the preview mode starts as USB and the Wi-Fi connect
   * mode as WIFI.
   */
  public static final int WIFI = 100;
  public static final int USB = 101;
  private VideoDecoder mDecoder;
  private int mBitRate = BITRATE_10M;
  private int mLivePreviewBitRate = BITRATE_10M;
  private boolean isPreviewing = false;
  private int mCurPreviewMode=USB;
  private int mWifiConnectMode=WIFI; 
  

  /**
   * A decoder is made only when a surface is given and no preview is running. A repeated start
   * keeps the existing decoder, and a null surface leaves mDecoder as it was; the command is built
   * in every case.
   */
  public Command start(Surface surface, int mode, ICommandCallBack commandCallBack) {
    if (surface != null && !isPreviewing) {
      mDecoder = new VideoDecoder(surface);
      mDecoder.setFormat(960, 1920, 30);
      isPreviewing = true;
    }
    Request request = getRequest(START_PREVIEW, mode);
    Command previewCommand = new Command(request, this);
    previewCommand.setHttpResponseReceiver(new StreamResponseReceiver(previewCommand));
    Session session = new Session(SESSION_PREVIEW_START, 5, 1);
    // Only the start session gets a timeout of -1; the stop session keeps the Session default.
    session.setTimeout(-1L);
    previewCommand.setSession(session);
    previewCommand.setCommandCallBack(commandCallBack);
    return previewCommand;
  }

  public Command stop() {
    // isPreviewing is cleared before the decoder is released, so handleResponse stops feeding it.
    // With no decoder the flag is left as it is and only the stop request is built.
    if (null != mDecoder) {
      isPreviewing = false;
      mDecoder.release();
      mDecoder = null;
    }

    // Mode 0 never passes the mode-7 test in getRequest, so the stop request carries the 2K
    // resolution.
    Request request = getRequest(STOP_PREVIEW, 0);
    IResponseProcessor rp = new ExecuteResponseProcessor(null);
    Command stopCommand = new Command(request, rp);
    stopCommand.setHttpResponseReceiver(new StreamResponseReceiver(stopCommand));
    Session session = new Session(SESSION_PREVIEW_STOP, 5, 1);
    stopCommand.setSession(session);
    return stopCommand;
  }

  /**
   * Builds the body {name, parameters:{options:{_resolution, _bitRate}}}, posted to the execute
   * API with the common headers.
   */
  public Request getRequest(String name, int mode) {
    Map<String, Object> paraMap = new HashMap<String, Object>();
    paraMap.put("name", name);
   
    Map<String, Object> execParameterMap = new HashMap<String, Object>();
    Map<String, Object> optionsMap = new HashMap<String,Object>();
    // Example: mode 7 with mCurPreviewMode at USB gives _resolution 1920*3840 and _bitRate
    // "30000". Any other mode with the default rate of 10 gives 960*1920 and "10000". The rate
    // from setBitRate is used only in the 2K case.
    int usedRate = mBitRate;
    // 4K at 30M is only requested for mode 7 when a USB connection is in use
    if (mode == 7 && (mCurPreviewMode == USB || mWifiConnectMode == USB)) {
      optionsMap.put("_resolution", RESOLUTION_4K);
      usedRate = BITRATE_30M;
    } else {
      optionsMap.put("_resolution", RESOLUTION_2K);
    }
    optionsMap.put("_bitRate", String.valueOf(usedRate * 1000));
    
    execParameterMap.put("options", optionsMap);
    paraMap.put("parameters", execParameterMap);
    JSONObject jsonObject = new JSONObject(paraMap);
    Request request = new Request(API, jsonObject.toString());
    request.setMethod("POST");
    request.setHeader(PresetHttpHeader.getCommonMsgHeader());
    return request;
  }

  /**
   * Read only when the next request is built; commands already built keep their body.
   */
  public void setBitRate(int bitRate) {
    this.mBitRate = bitRate;
  }
  //设置live preview的bit_rate
  public void setLivePreviewBitRate(int bitRate) {
	    this.mLivePreviewBitRate = bitRate;
	  }
  
  /**
   * Either this mode or the Wi-Fi connect mode set to USB enables 4K for mode 7.
   */
  public void setPreviewMode(int previewMode) {
	    this.mCurPreviewMode= previewMode;
	  }
  public void setWifiConnectMode(int wifiConMode) {
	    this.mWifiConnectMode= wifiConMode;
	  }

  private OutputStream out = null;

  @Override
  public boolean handleResponse(Object t, Command requestCommand) {
    // Only ByteBuffer payloads are read, and none once isPreviewing is false; every path returns
    // false.
    if (t instanceof ByteBuffer) {
      if (!isPreviewing) {
        return false;
      }
      ByteBuffer byteBuffer = (ByteBuffer) t;
      int lendata = byteBuffer.remaining();
      // The session type picks the handling: 3 and 5 go to the decoder, and 4 and 6 become
      // AudioPacket objects for the callback. 8 and 9 pass the raw bytes on, and other types are
      // ignored.
      switch (requestCommand.getSession().getType()) {
      case 3:
      case 5:
        if (mDecoder != null) {
          long pts = 0;
          // Only type 5 carries a pts; for type 3 the whole buffer is decoded with pts 0.
          if (requestCommand.getSession().getType() == 5) {
            // Example: a 100-byte buffer gives 92 payload bytes, and its pts is the long read at
            // absolute index 92. The limit is cut to 92 so the copy below leaves out the pts. A
            // buffer of 8 bytes or fewer is passed on whole with pts 0.
            if (lendata > PTS_BIT_COUNT) {
              lendata = lendata - PTS_BIT_COUNT;
              pts = byteBuffer.getLong(lendata);
              ((Buffer) byteBuffer).limit(lendata);
            }
          }
          byte[] data = new byte[lendata];
          byteBuffer.get(data, 0, lendata);
          mDecoder.decodeFrame(data, lendata, pts);
        }
        break;
      case 4:
      case 6:
        if (requestCommand.getCommandCallBack() != null) {
          long pts = 0;
          // The same trailer split as type 5, applied to both audio types.
          if (lendata > PTS_BIT_COUNT) {
            lendata = lendata - PTS_BIT_COUNT;
            pts = byteBuffer.getLong(lendata);
            ((Buffer) byteBuffer).limit(lendata);
          }
          byte[] data = new byte[lendata];
          byteBuffer.get(data, 0, lendata);
          AudioPacket packet = new AudioPacket(data,pts);
          requestCommand.getCommandCallBack().onResult(
              8195, 0.0f, packet);
        }
        break;
      case 8:
        // The whole buffer is copied and no pts is split off.
        byte[] data = new byte[lendata];
        byteBuffer.get(data, 0, lendata);
        requestCommand.getCommandCallBack().onResult(
            8197, 0.0f, data);
        break;
      case 9:
        byte[] sensorData = new byte[lendata];
        byteBuffer.get(sensorData, 0, lendata);
        requestCommand.getCommandCallBack().onResult(
            8196, 0f, sensorData);
        break;
      default:
        break;
      }
    }

    return false;
  }

  /**
   * Appends each non-null packet to one stream, opened on first use under external storage. If
   * opening fails, the packet is dropped. When isClose is set, the stream is closed after this
   * packet is written, and the next packet opens it anew.
   */
  public void saveFile(byte[] packet, boolean isClose) {
    if (packet != null) {
     
        if (out == null) {
          try {
            out = new FileOutputStream(Environment.getExternalStorageDirectory()+"/KanDao/QooCam/preview.265");
           
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          }
          if (out == null) {
            return;
          }
        }
      
      try {
        out.write(packet);
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      if(isClose) {
    	  try {
              out.close();
            } catch (IOException e) {
              e.printStackTrace();
            } 
    	  out = null;
      }
    }
}

  /**
   * Null before any start with a surface, and again after stop.
   */
  @Override
  public VideoDecoder getDecoder() {
    return mDecoder;
  }

}
