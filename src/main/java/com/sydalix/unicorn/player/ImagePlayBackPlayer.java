/*
 * Shows a single photo stored on a camera through the IMediaPlayer interface, so image playback
 * can be driven like video. prepareAsync downloads the file into a local cache folder and reports
 * download progress as buffering. When the download finishes, a background task decodes the
 * bitmap, draws it onto the Surface given by setSurface and then reports onPrepared. Seeking,
 * timing and most other playback calls are no-ops or fixed values, and stop deletes the whole
 * cache folder.
 */
package com.sydalix.unicorn.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Size;
import android.view.Surface;

import com.sydalix.camera.ICamera;
import com.sydalix.camera.ICommandCallBack;
import com.sydalix.common.util.FileUtil;
import com.sydalix.common.util.LogU;
import com.sydalix.file.IFile;
import com.sydalix.media.IMediaPlayer;
import com.sydalix.unicorn.osc.file.FileEntity;

import java.io.File;
import java.io.IOException;

public class ImagePlayBackPlayer implements IMediaPlayer {

    private IOnPreparedListener mOnPreparedListener;
    private IOnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IOnBufferingUpdateListener mIOnBufferingUpdateListener;

    // Under external storage, like the SDK's other caches; "/sdcard" is a link not every device has.
    String mCachePath = Environment.getExternalStorageDirectory() + "/Kandao/QooCam/Cache/Playback/";
    String mPath;
    /**
     * Null until a bitmap has decoded, so getVideoRes returns null before then.
     */
    Size mImageSize;
    ICamera mCamera;
    FileEntity mFile;
    Surface mSurface;

    /**
     * The cast requires a FileEntity and throws ClassCastException for any other IFile; the cache
     * folder is created only here, not again before a later download.
     */
    public ImagePlayBackPlayer(ICamera camera, IFile file) {
        this.mCamera=camera;
        this.mFile=(FileEntity)file;
        File cacheDir =  new File(mCachePath);
        if(!cacheDir.exists()){
            FileUtil.createFileDirectorys(mCachePath);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        this.mSurface=surface;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, IllegalStateException {

    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        LogU.d(" path "+path);
        this.mPath=path;

    }

    @Override
    public String getDataSource() {
        return mPath;
    }


    @Override
    public void prepareAsync() throws IllegalStateException {
        // The download target is built from the constructor's file name, for example the cache
        // folder plus "IMG_1.jpg"; when the camera is null nothing happens and no listener fires.
        String destFilePath = mCachePath+mFile.getName();
        if(mCamera!=null){
            mCamera.downloadFile(mFile, destFilePath, new ICommandCallBack() {
                @Override
                public void onResult(int code, float progress, Object result) {
                    LogU.d(" code "+Integer.toHexString(code)+" progress= "+progress+" result= "+result);
                    // 1: download in progress, 0x2002: download finished, -1: error
                    if(code==1){
                        if(mIOnBufferingUpdateListener!=null){
                            mIOnBufferingUpdateListener.onBufferingUpdate(ImagePlayBackPlayer.this,progress);
                        }
                    }else if(code==8194){
                        // A new task is started for each finished download and decodes from the
                        // path just written.
                        new GetPhotoAsyncTask(mFile).execute(destFilePath);
                    }else if(code==-1){
                        LogU.e(" download error "+code+" result "+result);
                    }
                }
            });
        }
    }

    @Override
    public void start() throws IllegalStateException {

    }

    @Override
    public void stop() throws IllegalStateException {
        // Removes the cached photo along with the folder itself.
        FileUtil.deleteFolder(mCachePath);
    }

    @Override
    public void pause() throws IllegalStateException {

    }

    @Override
    public Size getVideoRes() {
        return mImageSize;
    }

    /**
     * A still image is reported as always playing, with zero position and duration.
     */
    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {

    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void release() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void setOnPreparedListener(IOnPreparedListener listener) {
        this.mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(IOnCompletionListener listener) {

    }

    @Override
    public void setOnSeekCompleteListener(IOnSeekCompleteListener listener) {

    }

    @Override
    public void setOnVideoSizeChangedListener(IOnVideoSizeChangedListener listener) {

    }

    @Override
    public void setOnProgressChangedListener(IOnProgressChangeListener listener) {

    }

    @Override
    public void setOnBufferingUpdateListener(IOnBufferingUpdateListener listener) {
        mIOnBufferingUpdateListener=listener;
    }

    @Override
    public void nextFrame() {

    }

    /**
     * Decodes the file off the main thread, then draws and notifies in onPostExecute, which
     * AsyncTask runs on the main thread.
     */
    class GetPhotoAsyncTask extends AsyncTask<String, Integer, Bitmap> {


        public GetPhotoAsyncTask(IFile file) {
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // Decoded on every prepare, so each prepare draws the photo and reports onPrepared.
            if(params[0]!=null)
                bitmap = BitmapFactory.decodeFile(params[0]);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed decode returns here before onPrepared, so the caller is never told.
            if(result==null){
                LogU.e("onPostExecute bitmap is null");
                return;
            }
            LogU.d("onPostExecute "+result.getWidth()+" bitmap.getHeight() "+result.getHeight());
            mImageSize = new Size(result.getWidth(),result.getHeight());
            if(mSurface!=null){
                try {
                    // The whole bitmap is scaled into a fixed 4320x2160 area whatever its own
                    // size, so a 6000x3000 photo is shrunk and a photo that is not 2:1 is
                    // stretched.
                    Rect rect = new Rect(0, 0, 4320, 2160);
                    Canvas canvas = mSurface.lockCanvas(rect);
                    canvas.drawBitmap(result,null,rect,null);
                    mSurface.unlockCanvasAndPost(canvas);
                    // Recycled only after posting; mImageSize was taken beforehand, so it stays
                    // valid.
                    result.recycle();
                    System.gc();
                } catch (Exception e) {
                    // On any drawing error the Surface is released, so it cannot be drawn on
                    // again.
                    mSurface.release();
                    System.gc();
                    e.printStackTrace();
                }
            }
            // Fires whether or not a surface was set and whether or not drawing succeeded.
            if(mOnPreparedListener!=null)
                mOnPreparedListener.onPrepared(ImagePlayBackPlayer.this);
        }
    }
}
