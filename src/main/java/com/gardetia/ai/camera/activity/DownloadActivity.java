/*
 * Downloads an APK whose URL, name and host-or-plugin kind arrive as intent extras, shows its
 * progress, and then installs it. onCreate posts message 1 to a handler; the handler deletes any
 * old file and starts DownloadUtil with mListener. The listener's callbacks become messages 2
 * (progress), 3 (success) and 4 (failure), so every view update runs in handleMessage. After
 * success, a host APK is installed only once the user confirms a dialog, while a plugin APK is
 * installed straight away and then opens DetailActivity. The file path, the files directory plus
 * downloadName plus ".apk", is rebuilt in each step and has to match in all of them.
 */
package com.gardetia.ai.camera.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardetia.ai.camera.R;
import com.gardetia.ai.camera.http.DownloadListener;
import com.gardetia.ai.camera.http.DownloadUtil;
import com.gardetia.ai.camera.utils.CommonUtil;

import java.io.File;

public class DownloadActivity extends BaseActivity
{
    private static final String TAG = "DownloadActivity";
    private Context mContext = null;
    private ProgressBar mProgressBar = null;
    private TextView mProgressText = null;

    private String downloadUrl = "";
    private String downloadName = "";
    private boolean isHost = false;
    private DownloadUtil mDownloadUtil = null;

    /**
     * The handler binds to the looper of the thread that builds the activity, which is the main
     * thread, so the progress bar and text are changed only from here.
     */
    private Handler handler = new Handler(Looper.myLooper())
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    //删除旧文件后开始下载
                    String apkName = downloadName + ".apk";
                    // For example, a downloadName of "demo" gives the files directory followed by
                    // "/demo.apk"; installApk later rebuilds this same path.
                    String fullPath = getFilesDir().getAbsolutePath() + File.separator + apkName;
                    File pluginFile = new File(fullPath);
                    if (pluginFile.exists()){
                        pluginFile.delete();
                    }
                    Log.i(TAG, "handleMessage download Path: " + fullPath);
                    // The same directory and apkName are handed to the downloader that installApk
                    // later uses to locate the file.
                    mDownloadUtil.download(downloadUrl, apkName, mContext.getFilesDir().getAbsolutePath(), mListener);
                    break;
                case 2:
                    // arg1 holds the percentage from onDownloading; a value of 42 updates the bar
                    // and appends "( 42 %)" to the progress label.
                    int progress = msg.arg1;
                    //更新文字描述和进度条
                    mProgressBar.setProgress(progress);
                    mProgressText.setText(getResources().getString(R.string.progressText) + "( " + progress + " %)");
                    break;
                case 3:
                    //下载完成后更新进度信息，并进行apk覆盖安装
                    mProgressText.setText(getResources().getString(R.string.startgame));
                    // The bar is set to 100 because the last progress callback may have reported
                    // less before success arrived.
                    mProgressBar.setProgress(100);
                    doDownloadSuccess();
                    break;
                case 4:
                    //下载失败，显示错误信息
                    String err = String.valueOf(msg.obj);
                    showDownloadError(err);
                    break;
                default:
                    break;
            }
        }
    };

    private DownloadListener mListener = new DownloadListener()
    {
        @Override
        public void onDownloadSuccess(String fileName, String filePath)
        {
            // The callbacks only build and post messages, so the UI work happens in handleMessage
            // whichever thread calls them.
            Message message = Message.obtain();
            message.what = 3;
            handler.sendMessage(message);
        }

        @Override
        public void onDownloading(int progress)
        {
            Message message = Message.obtain();
            message.what = 2;
            message.arg1 = progress;
            handler.sendMessage(message);
        }

        @Override
        public void onDownloadFail(String msg)
        {
            Message message = Message.obtain();
            message.obj = msg;
            message.what = 4;
            handler.sendMessage(message);
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the download runs so the device does not sleep partway
        // through.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_download);
        mContext = DownloadActivity.this;
        mDownloadUtil = DownloadUtil.get();
        initView();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // These keys must match the ones WelcomeActivity.checkUpdate puts in the bundle.
        downloadUrl = bundle.getString("downloadUrl");
        isHost = bundle.getBoolean("isHost");
        downloadName = bundle.getString("downloadName");

        // The message is handled only after onCreate returns, by which time the views,
        // mDownloadUtil and the extras are all set.
        Message message = Message.obtain();
        message.what = 1;
        handler.sendMessage(message);
    }

    private void initView()
    {
        mProgressBar = findViewById(R.id.progressBar);
        mProgressText = findViewById(R.id.progressBarText);
    }

    /**
     * The install runs on a new thread. If the install call returns false, the activity stays open
     * on its finished progress display.
     */
    private void installApk(){
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A host APK goes through CommonUtil.install with the context; any other APK is
                // installed as an external plugin and then leads on to DetailActivity.
                if (isHost){
                    String apkName = downloadName + ".apk";
                    String fullPath = getFilesDir().getAbsolutePath() + File.separator + apkName;
                    Log.i(TAG, "doDownloadSuccess fullPath: " + fullPath);
                    if (CommonUtil.install(mContext,fullPath))
                    {
                        DownloadActivity.this.finish();
                    }
                }else{
                    String apkName = downloadName + ".apk";
                    String apkFullPath = getFilesDir().getAbsolutePath() + File.separator + apkName;
                    if (CommonUtil.InstallExternalPlugin(apkFullPath)){
                        // With the plugin now installed, DetailActivity can open the plugin's
                        // scanner activity.
                        startActivity(new Intent(DownloadActivity.this,DetailActivity.class));
                        DownloadActivity.this.finish();
                    }
                }
            }
        }).start();
    }

    private void doDownloadSuccess()
    {
        if (isHost){
            // The dialog cannot be cancelled, so a host update only continues once the user
            // presses "ok".
            new AlertDialog.Builder(mContext).setCancelable(false).setTitle("").setMessage(getResources().getString(R.string.newApp)).setPositiveButton
                    ("ok", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    installApk();
                }
            }).create().show();
        }else{
            installApk();
        }
    }
}
