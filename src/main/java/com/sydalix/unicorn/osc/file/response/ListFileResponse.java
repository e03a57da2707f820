/*
 * Turns a JSON reply holding an "entries" array into a list of FileEntity objects and hands that
 * list to the command's callback, with result code 0 and progress 0. handleResponse ignores any
 * response that is not a JSONObject, and parseFileDetails maps the fields of one entry.
 */
package com.sydalix.unicorn.osc.file.response;

import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;
import com.sydalix.unicorn.osc.file.FileEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListFileResponse implements IResponseProcessor {
    @Override
    public boolean handleResponse(Object response, Command command) {
        if (response instanceof JSONObject) {
            JSONArray fileInfoArray = ((JSONObject) response).optJSONArray("entries");
            List<FileEntity> returnResult = new ArrayList<>();

            // A missing "entries" array, or elements that are not objects, are skipped, so the
            // callback can still receive an empty list.
            if (fileInfoArray != null) {
                JSONObject fileInfo;
                for (int i = 0; i < fileInfoArray.length(); i++) {
                    fileInfo = fileInfoArray.optJSONObject(i);
                    if (fileInfo != null)
                        returnResult.add(parseFileDetails(fileInfo));
                }
            }

            if (command.getCommandCallBack() != null) {
                command.getCommandCallBack().onResult(0, 0, returnResult);
            }
        }

        // Returns false in every case, whether or not a callback ran.
        return false;
    }

    /**
     * Each field is read with an opt getter, so a missing key yields the org.json default: "" for
     * strings, 0 for int and long, false for booleans and NaN for lat and lng.
     */
    public FileEntity parseFileDetails(JSONObject entry) {
        FileEntity fileInfo = new FileEntity();
        fileInfo.setName(entry.optString("name"));
        fileInfo.setFileUrl(entry.optString("fileUrl"));
        fileInfo.setSize(entry.optLong("size"));
        fileInfo.setDateTimeZone(entry.optString("dateTimeZone"));
        fileInfo.setLat(entry.optDouble("lat"));
        fileInfo.setLng(entry.optDouble("lng"));
        fileInfo.setHeight(entry.optInt("height"));
        fileInfo.setWidth(entry.optInt("width"));
        fileInfo.setBits(entry.optInt("bits"));
        fileInfo.setFramerate(entry.optInt("framerate"));
        fileInfo.setThumbnail(entry.optString("thumbnail"));
        fileInfo.setProcessed(entry.optBoolean("isProcessed"));
        fileInfo.setPreviewUrl(entry.optString("previewUrl"));
        fileInfo.setDuration(entry.optInt("duration"));

        return fileInfo;
    }

}
