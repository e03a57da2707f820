/*
 * Receives a download as a series of ByteBuffer chunks, appends each to the file opened at
 * construction, and computes progress from the running byte count against the expected size. The
 * command session's state decides which chunk is last: state 1 closes the stream and reports
 * completion, and any other state reports progress. A String response is read as JSON, and only an
 * error state acts on it, by closing the file. The stream field is shared by handleResponse and
 * saveFile; saveFile nulls it after a failed write, so completion is then reported as an error.
 */
package com.sydalix.unicorn.osc.file.response;

import com.sydalix.common.util.LogU;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes streamed bytes to a file and reports through the command callback: 1 for progress, 8194
 * on completion, -1 when the camera returns an error state or the file could not be opened or
 * written.
 */
public class DownloadFileResponse implements IResponseProcessor
{
    private final String TAG = DownloadFileResponse.class.getSimpleName();

    OutputStream out = null;

    /**
     * Both counters start at 1, so progress is (1 + bytes so far) / fileSize. With fileSize 1000
     * and a first chunk of 499 bytes it is 500/1000 = 0.5. A fileSize of 0 makes the float
     * division give Infinity.
     */
    private long mFileSize = 1;
    private long mCurDownLoadedSize = 1;
    protected String mSavePath;

    public DownloadFileResponse(String savePath, long fileSize)
    {
        mSavePath = savePath;
        mFileSize = fileSize;

        try
        {
            // If the file can't be opened, out stays null and the download ends with -1.
            out = new FileOutputStream(mSavePath);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleResponse(Object response, Command command)
    {
        if (response instanceof ByteBuffer) {
            float progress = 0;
            ByteBuffer buffer = (ByteBuffer) response;

            // Counts the buffer's limit, which matches the number of bytes copied below when the
            // buffer arrives at position 0.
            mCurDownLoadedSize += buffer.limit();

            int sessionState = command.getSession().getState();
            LogU.d("state= " + sessionState);
            boolean isCompleted = false;
            if (sessionState == 1) {
                isCompleted = true;
            }

            byte[] data = null;
            if (buffer != null) {
                int remainSize = buffer.remaining();
                data = new byte[remainSize];
                buffer.get(data, 0, remainSize);

                progress = (float) mCurDownLoadedSize / (float) mFileSize;
            }

            // Writing and closing happen before the callback, so a failed write has already nulled
            // out and turns the completion report into -1.
            saveFile(data, isCompleted);

            if (isCompleted) {
                if (command.getCommandCallBack() != null) {
                    if (out == null) {
                        // the save path could not be opened or a write to it failed
                        command.getCommandCallBack().onResult(-1, progress, mSavePath);
                    } else {
                        // On success the third callback argument is the Boolean true, while the
                        // error path above passes the save path.
                        command.getCommandCallBack().onResult(8194, progress, isCompleted);
                    }
                }
            } else {
                if (command.getCommandCallBack() != null) {
                    command.getCommandCallBack().onResult(1, progress, isCompleted);
                }
            }
        } else if (response instanceof String) {
            String result = (String) response;

            try {
                JSONObject jsonObject = new JSONObject(result);
                // optString yields an empty string when state is missing, so only a reply whose
                // state is exactly "error" has any effect.
                String state = jsonObject.optString("state");
                if (state != null && state.equals("error")) {
                    saveFile(null, true);
                    if (command.getCommandCallBack() != null) {
                        command.getCommandCallBack().onResult(-1, 0, response);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Writes the bytes when both they and the stream exist, and closes the stream when
     * isCompleted; calling with null and true only closes it.
     */
    protected void saveFile(byte[] bytes, boolean isCompleted)
    {
        if (bytes != null)
        {
            try
            {
                if (out != null)
                    out.write(bytes);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // The file is incomplete from here on: later chunks are dropped and the download
                // ends with -1.
                try
                {
                    out.close();
                }
                catch (IOException ignored)
                {
                }
                out = null;
            }
        }
        if (isCompleted && out != null)
        {
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
