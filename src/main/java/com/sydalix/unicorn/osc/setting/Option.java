/*
 * Builds the execute POST commands that read and write camera options, set GPS data and enter
 * network playback. Each command gets a session id drawn from one of two rotating ranges held in
 * this instance. Set commands take ids from 20480 to 22527, and get commands, enterPlaybackNet
 * included, take them from 22528 to 24575. Responses to setOption come back through an
 * ExecuteResponseProcessor wrapping this object, whose handleResponse passes them to the command's
 * callback. getOption's processor wraps a GetOptionsResponse instead.
 */
package com.sydalix.unicorn.osc.setting;

import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;
import com.sydalix.unicorn.cmdengin.Request;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.http.receiver.SimpleMsgResponseReceiver;
import com.sydalix.unicorn.osc.SessionID;
import com.sydalix.unicorn.osc.response.ExecuteResponseProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Option implements SessionID, IResponseProcessor {
  private String TAG = Option.class.getSimpleName();

  private String API = "/osc/commands/execute";

  private short START_SET_SESSION_ID = 20480;
  private short END_SET_SESSION_ID = 22528;
  private short mCurSetSessionId = START_SET_SESSION_ID;

  private short START_GET_SESSION_ID = 22528;
  private short END_GET_SESSION_ID = 24576;
  private short mCurGetSessionId = START_GET_SESSION_ID;

  /**
   * 
   * 设置Kandao设备参数，支持批量参数设置。
   * 
   * @param maps
   *          要设置的optionId参数表
   * @return 设置参数的命令
   * 
   */
  public Command setOption(Map<String, Object> maps) {
    // The caller's map becomes parameters.options as given, so one command can set several options
    // at once.
    Map<String, Object> paraMap = new HashMap<String, Object>();
    paraMap.put("name", "camera.setOptions");
    Map<String, Object> execParameterMap = new HashMap<String, Object>();
    execParameterMap.put("options", maps);
    paraMap.put("parameters", execParameterMap);
    JSONObject jsonObject = new JSONObject(paraMap);
    Request request = new Request(API, jsonObject.toString());
    request.setMethod("POST");
    IResponseProcessor rp = new ExecuteResponseProcessor(this);
    Command commad = new Command(request, rp);
    commad.setHttpResponseReceiver(new SimpleMsgResponseReceiver(commad));
    Session session = new Session(getCurSetSessionId(), 5, 1);
    commad.setSession(session);
    return commad;
  }

  /**
   * 获取Kandao 设备参数
   * 
   * @param optionNames
   *          optionId 的名字列表
   * @return 获取参数的命令
   */
  public Command getOption(String... optionNames) {
    Map<String, Object> paraMap = new HashMap<String, Object>();
    paraMap.put("name", "camera.getOptions");
    Map<String, Object> execParameterMap = new HashMap<String, Object>();
    // Names keep their given order; a call with no names sends an empty optionNames list.
    List<String> param = new ArrayList<String>();
    for (int i = 0; i < optionNames.length; i++) {

      param.add(optionNames[i]);

    }
    execParameterMap.put("optionNames", param);
    paraMap.put("parameters", execParameterMap);
    JSONObject jsonObject = new JSONObject(paraMap);
    Request request = new Request(API, jsonObject.toString());
    request.setMethod("POST");
    IResponseProcessor rp = new ExecuteResponseProcessor(
        new GetOptionsResponse());
    Command commad = new Command(request, rp);
    commad.setHttpResponseReceiver(new SimpleMsgResponseReceiver(commad));
    Session session = new Session(getCurGetSessionId(), 5, 1);
    commad.setSession(session);
    return commad;
  }
  

  // camera._enterPlaybackNet
  public Command enterPlaybackNet() {
    Map<String, Object> paraMap = new HashMap<String, Object>();
    paraMap.put("name", "camera._enterPlaybackNet");

    // The command is sent with an empty parameters object.
    Map<String, Object> execParameterMap = new HashMap<String, Object>();

    paraMap.put("parameters", execParameterMap);
    JSONObject jsonObject = new JSONObject(paraMap);
    Request request = new Request(API, jsonObject.toString());
    request.setMethod("POST");
    IResponseProcessor rp = new ExecuteResponseProcessor(null);
    Command commad = new Command(request, rp);
    commad.setHttpResponseReceiver(new SimpleMsgResponseReceiver(commad));
    // This command draws its id from the get range.
    Session session = new Session(getCurGetSessionId(), 5, 1);
    commad.setSession(session);
    return commad;
  }

  /**
   * 
   * 设置照片GPS信息。 例如：拍摄机位信息记录
   * @param lat 纬度
   * @param lng 经度
   * @return 设置GPS信息的命令
   */
  public Command setGps(double lat, double lng) {
    // lat and lng are nested as one gpsInfo object, {"gpsInfo":{"lat":..,"lng":..}}, and sent
    // through setOption. GPS writes therefore share the set id range and the set response path.
    Map<String, Object> paraMap = new HashMap<String, Object>();
    paraMap.put("lat", lat);
    paraMap.put("lng", lng);
    JSONObject jsonObject = new JSONObject(paraMap);
    Map<String, Object> options = new HashMap<String, Object>();
    options.put("gpsInfo", jsonObject);
    return this.setOption(options);
  }

  @Override
  public boolean handleResponse(Object t, Command command) {
    // Any response object is forwarded unchanged with code 0 and progress 0; with no command or no
    // callback it is dropped.
    if (command != null && command.getCommandCallBack() != null) {
      command.getCommandCallBack().onResult(0, 0f, t);
    }
    return false;
  }

  /**
   * Pre-increments, so the first id handed out is 20481. Once the count reaches 22528 it wraps to
   * 20480, which keeps ids in 20480..22527, inside the short range.
   */
  private short getCurSetSessionId() {
    mCurSetSessionId++;
    if (mCurSetSessionId >= END_SET_SESSION_ID) {
      mCurSetSessionId = START_SET_SESSION_ID;
    }
    return mCurSetSessionId;
  }

  /**
   * Same scheme over 22528..24575: the first call returns 22529, and 24576 wraps back to 22528.
   */
  private short getCurGetSessionId() {
    mCurGetSessionId++;
    if (mCurGetSessionId >= END_GET_SESSION_ID) {
      mCurGetSessionId = START_GET_SESSION_ID;
    }
    return mCurGetSessionId;
  }
}
