/*
 * Turns a camera.getOptions answer, given as a JSONObject, into callback results. Each key mapped
 * to a property id is sent at once as its own GetInfo with code 0. Unmapped keys whose name
 * contains "Support" are gathered and sent together as one list after the loop.
 */
package com.sydalix.unicorn.osc.setting;

import android.util.Log;

import com.sydalix.bean.GetInfo;
import com.sydalix.camera.KDPropertyId;
import com.sydalix.common.util.StringUtil;
import com.sydalix.unicorn.adapter.SupportBean;
import com.sydalix.unicorn.adapter.UnicornAdapter;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GetOptionsResponse implements IResponseProcessor {

  @Override
  public boolean handleResponse(Object t, Command requestCommand) {
    // Null and non-JSON responses produce no callback; every path returns false.
    if (t == null) {
      return false;
    }

    if (!(t instanceof JSONObject)) {
      return false;
    }
    JSONObject jsonObject = (JSONObject) t;
    List<SupportBean> supportList = null;
    if (jsonObject != null) {
      Iterator<String> its = jsonObject.keys();
      while (its.hasNext()) {
        String key = its.next();
        int propertyId = UnicornAdapter.getPropertyIdByKey(key);
        // CAMERA_INVALID_CMD marks a key without a known property id
        if (propertyId != KDPropertyId.CAMERA_INVALID_CMD) {
          // String.valueOf turns any JSON value, nested objects included, into its text form; a
          // JSON null gives the text "null".
          String value = String.valueOf(jsonObject.opt(key));
          if (propertyId == KDPropertyId.CAMERA_PARAMETER_EV) {
            value = StringUtil.saveOneBitOneRound(value);
          }
          // fileFormat is reported under one of two property ids, depending on whether it carries a framerate
          if (null != key && key.equals("fileFormat")) {
            if (value.contains("framerate")) {
              propertyId = KDPropertyId.VIDEO_SIZE;
            } else {
              propertyId = KDPropertyId.CAMERA_PARAMETER_PHOTO_TYPE;
            }
          }
          GetInfo info = new GetInfo();
          info.propertyId = propertyId;
          info.value = value;
          Log.d("test_rev=chg","=iOpropertyId=="+ String.format("%x", propertyId)+"==value="+ value);
          if (requestCommand.getCommandCallBack() != null) {
            requestCommand.getCommandCallBack().onResult(0, 0, info);
          }
        } else if(null != key && key.contains("Support")){
          // The list is made on the first Support key, so it stays null when there is none and
          // nothing is sent.
          if(null==supportList){
            supportList = new ArrayList<SupportBean>();
          }
          SupportBean bean = new SupportBean();
          bean.supportName = key;
          // optJSONArray yields null when the value is not an array, so a bean may carry a null
          // list.
          bean.Supportlist = jsonObject.optJSONArray(key);
          supportList.add(bean);
        }
      }
      
      if(null!=supportList&&supportList.size()>0
          &&requestCommand.getCommandCallBack() != null){
        requestCommand.getCommandCallBack().onResult(0, 0, supportList);
      }

    }
    return false;
  }
}
