/*
 * Downloads a firmware file over HTTP on an AsyncTask background thread and reports the outcome to
 * a DownloadListener. doInBackground first asks getContentLength for the size, then fetches the
 * body again and writes it in 1024-byte chunks, publishing percentages that onProgressUpdate
 * filters before forwarding. pauseDownload and cancelDownload only raise volatile flags that the
 * copy loop checks after each chunk, and the integer status it returns selects the callback in
 * onPostExecute.
 */
package com.eldetix.firmwaredownload;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 固件包文件下载
 */

public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Status codes returned by doInBackground; onPostExecute maps each one to a single listener
     * callback.
     */
    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_FAILED = 1;
    public static final int TYPE_PAUSED = 2;
    public static final int TYPE_CANCELED = 3;
    public static final String FIRMWARE_NAME = "LeoOne.bin";

    private DownloadListener mListener;
    /**
     * Written by pauseDownload or cancelDownload from the caller's thread and read by the
     * background loop, hence volatile.
     */
    private volatile boolean isPaused = false;
    private volatile boolean isCanceled = false;
    /**
     * Highest percentage already forwarded; it starts at 0, so a 0 percent update is never passed
     * on.
     */
    private int lastProgress;

    public DownloadTask(DownloadListener listener) {
        mListener = listener;
    }

    /**
     * Expects the URL in strings[0] and the target directory in strings[1].
     */
    @Override
    protected Integer doInBackground(String... strings) {
        InputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;
        File file = null;
        try {
            String downloadUrl = strings[0];
            String filePath = strings[1];
            file = new File(filePath + "/" + FIRMWARE_NAME);
            // Any earlier copy is removed, so every run starts from byte zero rather than
            // resuming.
            if (file.exists()) {
                file.delete();
            }
            long contentLength = getContentLength(downloadUrl);
            // A non-successful length request yields 0 here and ends the task as failed before the
            // body is requested.
            if (contentLength == 0) {
                return TYPE_FAILED;
            }
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(downloadUrl)
                    .build();
            Response response = client.newCall(request).execute();
            if (response != null) {
                inputStream = response.body().byteStream();
                randomAccessFile = new RandomAccessFile(file, "rw");
                byte[] bytes = new byte[1024];
                int len;
                int total = 0;
                // The flags are checked after each read, so a pause or cancel takes effect within
                // one 1024-byte chunk; a paused run leaves the partial file in place.
                while ((len = inputStream.read(bytes)) != -1) {
                    if (isCanceled) {
                        return TYPE_CANCELED;
                    } else if (isPaused) {
                        return TYPE_PAUSED;
                    } else {
                        total += len;
                        randomAccessFile.write(bytes, 0, len);
                        // 计算已下载的百分比
                        int progress = (int) ((total * 100) / contentLength);
                        // Percentage of the size from getContentLength, e.g. 512000 of 1024000
                        // bytes gives 50.
                        publishProgress(progress);
                    }
                }
                response.body().close();
                return TYPE_SUCCESS;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
                // Only a canceled download is deleted; the finally block also runs for the early
                // returns inside the loop, so the streams are closed on those paths too.
                if (isCanceled && file != null) {
                    file.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TYPE_FAILED;
    }

    /**
     * Runs on the main thread and forwards only values above the last one sent, so a percentage
     * repeated over several small chunks reaches the listener once.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];
        if (progress > lastProgress) {
            mListener.onProgress(progress);// 监听下载进度
            lastProgress = progress;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        switch (status) {
            case TYPE_SUCCESS:
                mListener.onSuccess(); // success
                break;
            case TYPE_PAUSED:
                mListener.onPaused();
                break;
            case TYPE_FAILED:
                mListener.onFailed();
                break;
            case TYPE_CANCELED:
                mListener.onCanceled();
                break;
            default:
                break;
        }
    }

    /**
     * Issues a separate GET just to read the body length, closing the body without reading it.
     */
    private long getContentLength(String downloadUrl) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();
        Response response = client.newCall(request).execute();
        if (response != null && response.isSuccessful()) {
            long contentLength = response.body().contentLength();
            response.body().close();
            return contentLength;
        }
        response.close();
        return 0;
    }

    public void pauseDownload() {
        isPaused = true;
    }

    public void cancelDownload() {
        isCanceled = true;
    }
}
