/*
 * Startup screen that first gates on the user agreement, then downloads an update config and
 * routes to DownloadActivity or DetailActivity. onCreate copies host.xml from assets and either
 * shows the agreement, on first run, or calls startNormalView. startNormalView may show a develop
 * or test version dialog before downloading update_config.xml; the success callback holds its
 * message back so that at least 3 seconds pass after mStartTm. The handler then parses the config,
 * and checkUpdate downloads a newer host first, otherwise a missing or older RemoteCamera plugin,
 * otherwise it opens DetailActivity. Each of these three routes finishes this activity.
 */
package com.gardetia.ai.camera.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardetia.ai.camera.R;
import com.gardetia.ai.camera.http.DownloadListener;
import com.gardetia.ai.camera.http.DownloadUtil;
import com.gardetia.ai.camera.utils.CommonUtil;
import com.gardetia.ai.camera.utils.PluginUpdateInfo;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

public class WelcomeActivity extends BaseActivity
{
    private static final String TAG = "WelcomeActivity";
    private LinearLayout mProtocolView = null;
    private TextView mProtocolText = null;
    private Button mClauseSubmitBtn = null;
    private Button mClauseCancelBtn = null;
    private TextView mLoadingText = null;

    private Context mContext = null;
    private long mStartTm = 0;
    private DownloadUtil mDownloadUtil;

    /**
     * Cancel closes the screen without saving, so the agreement appears again on the next launch.
     * Submit stores the flag as false and continues startup.
     */
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.clause_cancel:
                    WelcomeActivity.this.finish();
                    break;
                case R.id.clause_submit:
                    SharedPreferences.Editor e = getSharedPreferences("appShare",MODE_PRIVATE).edit();
                    e.putBoolean("isShowProtocol",false);
                    e.apply();
                    mProtocolView.setVisibility(View.INVISIBLE);
                    startNormalView();
                    break;
            }
        }
    };

    /**
     * Message 3 only arrives after the minimum delay set in the listener. Message 4 arrives at
     * once.
     */
    private Handler handler = new Handler(Looper.myLooper())
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 3: //配置文件下载成功
                    // If the downloaded config cannot be read, an error code is shown and no
                    // further screen is started.
                    if (CommonUtil.ReadUpdateConfig()) {
                        checkUpdate();
                    } else {
                        showDownloadError("Error-Config-Invalid");
                    }
                    break;
                case 4: //配置文件下载失败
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
            Log.i(TAG, "onDownloadSuccess: ");
            // For example, if the download ends 1200 ms after mStartTm, the message is delayed by
            // 1800 ms; at 3500 ms it is sent at once, giving a welcome screen of at least 3
            // seconds.
            long deltaTm = System.currentTimeMillis() - mStartTm;
            Message message = Message.obtain();
            message.what = 3;
            if (deltaTm>3*1000){
                handler.sendMessage(message);
            }else{
                handler.sendMessageDelayed(message,3*1000-deltaTm);
            }
        }

        @Override
        public void onDownloading(int progress)
        {
            // Progress is only logged, since this screen has no progress bar.
            Log.i(TAG, "onDownloading: " + progress);
        }

        @Override
        public void onDownloadFail(String msg)
        {
            Log.i(TAG, "onDownloadFail: ");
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
        setContentView(R.layout.activity_welcome);
        mContext = WelcomeActivity.this;
        initView();
        // Copies the host.xml asset into the app's files before any config work starts.
        CommonUtil.copyAssetsFileToAppFiles("host.xml","host.xml");
        mDownloadUtil = DownloadUtil.get();
        //通过判断本地存储的appShare.xml文件里面isshowProtocol字段的值来判断是否需要显示协议界面
        checkShowProtocolView();
        Log.i(TAG, "onCreate: ");
    }

    private void checkShowProtocolView()
    {
        // Defaults to true, so the agreement shows until the user has accepted it once.
        boolean isShowProtocol = getSharedPreferences("appShare",MODE_PRIVATE).getBoolean("isShowProtocol",true);
        Log.i(TAG, "handleMessage: " + isShowProtocol);
        if (isShowProtocol)
        {
            ShowProtocolView();
        }
        else
        {
            startNormalView();
        }
    }

    private void startNormalView()
    {
        mLoadingText.setVisibility(View.VISIBLE);
        CheckDebugVersion();//检查是否需要弹框，是否是测试或开发版本
        // The start time is recorded after CheckDebugVersion returns; when a dialog is shown, the
        // download starts only after "ok", so the time spent on the dialog counts toward the 3
        // seconds.
        mStartTm = System.currentTimeMillis();
    }

    private void initView()
    {
        mProtocolView = findViewById(R.id.ProtocolView);
        mProtocolText = findViewById(R.id.ProtocolText);
        mClauseSubmitBtn = findViewById(R.id.clause_submit);
        mClauseCancelBtn = findViewById(R.id.clause_cancel);

        mClauseCancelBtn.setOnClickListener(onClickListener);
        mClauseSubmitBtn.setOnClickListener(onClickListener);
        mLoadingText = findViewById(R.id.loadingText);
        mLoadingText.setVisibility(View.INVISIBLE);
    }

    private void DownloadConfig(){
        // The config is saved as update_config.xml in the app's files directory, and its result
        // comes back through mListener.
        mDownloadUtil.download(CommonUtil.UpdateConfigUrl,"update_config.xml",mContext.getFilesDir().getAbsolutePath(),mListener);
    }

    private void CheckDebugVersion(){
        String validmsg = null;
        // Any UpdateConfigType other than "develop" or "test", ignoring case, leaves validmsg null
        // and downloads at once.
        if (CommonUtil.UpdateConfigType.equalsIgnoreCase("develop")){
            validmsg = getResources().getString(R.string.develop_version);
        }else if (CommonUtil.UpdateConfigType.equalsIgnoreCase("test")){
            validmsg = getResources().getString(R.string.test_version);
        }

        if (validmsg != null){
            try
            {
                new AlertDialog.Builder(this).setCancelable(false).setTitle("").setMessage(validmsg).setPositiveButton("ok", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                        DownloadConfig();
                    }
                }).create().show();
            }catch (Exception e){
                // If the dialog cannot be shown, the config is still downloaded so startup does
                // not stall.
                e.printStackTrace();
                DownloadConfig();
            }
        }else{
            DownloadConfig();
        }
    }

    private void checkUpdate(){
        PluginUpdateInfo hostInfo = CommonUtil.getHostUpdateInfo();
        long currVersionCode = CommonUtil.getAppVersionCode();
        Intent intent = new Intent(WelcomeActivity.this, DownloadActivity.class);
        Bundle bundle = new Bundle();
        Log.i(TAG, "checkUpdate hostVersion：" + hostInfo.getPluginVersion() + " currVersion: " +  currVersionCode);
        // Compares the installed app's version code with the host version in the config; for
        // example, 5 against 6 sends the user to download the host.
        if (currVersionCode<hostInfo.getPluginVersion()){
            bundle.putString("downloadUrl",hostInfo.getPluginDownloadUrl());
            bundle.putBoolean("isHost",true);
            bundle.putString("downloadName",hostInfo.getPluginName());
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }else{
            PluginUpdateInfo aiCameraUpdateInfo = CommonUtil.getPluginUpdateInfo("RemoteCamera");
            PluginInfo currAiCameraInfo = RePlugin.getPluginInfo("RemoteCamera");
            Log.i(TAG, "checkUpdate remoteCamera version: " + (aiCameraUpdateInfo == null?0:aiCameraUpdateInfo.getPluginVersion()) + " currAiCamera Version: " +  (currAiCameraInfo==null?0:currAiCameraInfo.getVersion()));
            // A null PluginInfo means the plugin is not installed, which also triggers a plugin
            // download.
            if (null == currAiCameraInfo || (currAiCameraInfo.getVersion()<aiCameraUpdateInfo.getPluginVersion())){
                bundle.putString("downloadUrl",aiCameraUpdateInfo.getPluginDownloadUrl());
                bundle.putBoolean("isHost",false);
                bundle.putString("downloadName",aiCameraUpdateInfo.getPluginName());
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }else{
                // Both versions are up to date, so the app goes straight to the detail screen.
                Intent detailIntent = new Intent(WelcomeActivity.this, DetailActivity.class);
                startActivity(detailIntent);
                finish();
            }
        }
    }

    private void ShowProtocolView(){
        mProtocolView.setVisibility(View.VISIBLE);
        // The agreement string is parsed as HTML so its markup is shown as styled text.
        Spanned str = Html.fromHtml(getResources().getString(R.string.user_agreement));
        mProtocolText.setText(str);
    }


    /**
     * These lifecycle overrides only log and then defer to the superclass.
     */
    @Override
    protected void onPause()
    {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
}
