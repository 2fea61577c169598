/*
 * Downloads a URL to a file with OkHttp and reports the result to a DownloadListener. The shared
 * instance owns one OkHttpClient, and building it also loads the update host settings through
 * CommonUtil.ReadHostList. download enqueues the request and returns at once. The body is then
 * streamed to disk on OkHttp's callback thread, with a progress call after each chunk and a final
 * success or failure call. Every failure message passes through CommonUtil.GetHttpErrorMsg, so
 * listeners receive short error codes.
 */
package com.gardetia.ai.camera.http;

import android.util.Log;

import com.gardetia.ai.camera.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {
    private static final String TAG = "DownloadUtil";
    private static DownloadUtil downloadUtil = null;
    private OkHttpClient okHttpClient;
    /**
     * Builds the instance on the first call and returns that same object on later calls, so
     * host.xml is read when the first instance is built.
     */
    public static DownloadUtil get(){
        if (downloadUtil == null){
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }
    private DownloadUtil(){
        okHttpClient = new OkHttpClient();
        CommonUtil.ReadHostList();
    }
    public void download(final String url, final String name, final String savePath, final DownloadListener listener){
        try {
            // Identity encoding asks the server not to compress the body, so the reported content
            // length matches the bytes read below.
            Request request = new Request.Builder()
                    .addHeader("Accept-Encoding", "identity")
                    .url(url)
                    .build();

            //异步调用并设置回调函数
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onDownloadFail(CommonUtil.GetHttpErrorMsg(e.toString()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;

                    try {
                        is = response.body().byteStream();
                        // The stream is taken before this check so that the finally block still
                        // closes it on an error status. Example: a 404 throws "Http 404 Not
                        // Found", which contains none of GetHttpErrorMsg's keywords, so the
                        // listener receives the exception text unchanged.
                        if (!response.isSuccessful()) {
                            throw new IOException("Http " + response.code() + " " + response.message());
                        }
                        // This is -1 when the server sends no length, and progress then stays 0
                        // for the whole download.
                        long total = response.body().contentLength();
                        Log.i(TAG, "onResponse total: "+total);
                        File file = new File(savePath, name);
                        fos = new FileOutputStream(file);
                        long sum = 0;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            // Float math keeps fractions. Example: 1024 of 4096 bytes gives 0.25 *
                            // 100 = 25, whereas long division would give 0 until the last chunk.
                            int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                            //下载中 此处为线程池所以不能更新UI
                            listener.onDownloading(progress);
                        }
                        fos.flush();
                        //下载完成
                        listener.onDownloadSuccess(name, file.getAbsolutePath());
                    } catch (Exception e) {
                        listener.onDownloadFail(CommonUtil.GetHttpErrorMsg(e.toString()));
                    } finally {
                        try {
                            if (is != null)
                                is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }catch (Exception e){
            // Catches errors thrown on the caller's thread before anything is enqueued, such as an
            // invalid url rejected by Request.Builder.
            listener.onDownloadFail(CommonUtil.GetHttpErrorMsg(e.toString()));
        }
    }

}
