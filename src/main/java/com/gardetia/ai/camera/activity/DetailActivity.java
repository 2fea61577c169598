/*
 * Shows a detail screen with a one-time notice panel and a button that opens a scanner activity
 * from the "RemoteCamera" plugin through RePlugin. On creation it binds the views, shows either
 * the notice panel or the cutoff-time text depending on the "showNotice" flag in the "appShare"
 * preferences, and then asks for camera permission followed by storage permission. The two
 * permission requests are chained: the storage request is made only once camera permission is
 * already held or has just been granted in the result callback. Tapping the notice's button stores
 * the flag as false, so later launches show the cutoff text instead.
 */
package com.gardetia.ai.camera.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardetia.ai.camera.R;
import com.qihoo360.replugin.RePlugin;

public class DetailActivity extends BaseActivity
{
    private static final String TAG = "DetailActivity";

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_STORAGE = 2;

    private ImageView startCamera = null;
    private Button freeCollectBtn = null;
    private RelativeLayout noticeView = null;
    private TextView cutoff_time_text = null;
    /**
     * Both clickable views share this listener, and it picks the action from the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.startCamera:
                    startRemoteCamera();
                    break;
                case R.id.freeCollectBtn:
                    // Swaps the panels the same way as the false branch of initView, then stores
                    // the flag so the next onCreate starts in this state; apply writes the
                    // preference asynchronously.
                    noticeView.setVisibility(View.INVISIBLE);
                    cutoff_time_text.setVisibility(View.VISIBLE);
                    SharedPreferences.Editor e = getSharedPreferences("appShare",MODE_PRIVATE).edit();
                    e.putBoolean("showNotice",false);
                    e.apply();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);
        initView();

        checkCameraPermission();
    }

    /**
     * Below API 23 (M) permissions are granted at install time, so neither check asks for anything
     * and the storage check is never reached from here.
     */
    private void checkCameraPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED)
            {
                // The storage check is put off until onRequestPermissionsResult receives
                // REQUEST_CAMERA with a grant.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }else{
                checkStoragePermission();
            }
        }
    }

    private void checkStoragePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED)
            {
                // Asks for write and read storage in a single dialog, but the result handler only
                // looks at the first entry, which is write.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // An interrupted request can deliver an empty result array; returning here avoids reading
        // grantResults[0] out of range.
        if (grantResults == null || grantResults.length < 1) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CAMERA:
                // Only a camera grant moves on to the storage request; a denial shows a toast and
                // no storage permission is asked for.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermission();
                } else {
                    Toast.makeText(this, "Camera权限被拒绝", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_STORAGE:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                            this,
                            "存储卡读写权限被拒绝",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void initView()
    {
        startCamera = findViewById(R.id.startCamera);
        startCamera.setOnClickListener(clickListener);

        freeCollectBtn = findViewById(R.id.freeCollectBtn);
        freeCollectBtn.setOnClickListener(clickListener);

        noticeView = findViewById(R.id.noticeView);
        cutoff_time_text = findViewById(R.id.cutoff_time_text);

        // Defaults to true, so the notice panel shows on first launch before the preference has
        // ever been written.
        boolean isShowNotice = getSharedPreferences("appShare",MODE_PRIVATE).getBoolean("showNotice",true);
        Log.i(TAG, "initView isShowNotice: " + isShowNotice);
        if (isShowNotice)
        {
            noticeView.setVisibility(View.VISIBLE);
            cutoff_time_text.setVisibility(View.INVISIBLE);
        }
        else
        {
            noticeView.setVisibility(View.INVISIBLE);
            cutoff_time_text.setVisibility(View.VISIBLE);
        }

    }

    private void startRemoteCamera(){
        // The intent names the plugin and the activity class inside it, and it is started through
        // RePlugin so the plugin's activity is resolved instead of one declared by the host.
        Intent startIntent = RePlugin.createIntent("RemoteCamera", "com.gardetia.ai.camera.activity.QrScannerActivity");
        RePlugin.startActivity(this, startIntent);
    }
}
