/*
 * Gives subclassing activities a non-cancelable error dialog showing the given text; its ok button
 * dismisses the dialog and then finishes the activity, so the screen cannot stay open after the
 * error.
 */
package com.gardetia.ai.camera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class BaseActivity extends Activity
{
    public void showDownloadError(String err)
    {
        new AlertDialog.Builder(this).setCancelable(false).setTitle("").setMessage(err).setPositiveButton("ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish();
            }
        }).create().show();
    }
}
