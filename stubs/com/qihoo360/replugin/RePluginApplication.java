// Stand-in for RePlugin's host application class (RePlugin is served by no registry):
// it hands the app's context to the RePlugin stand-in.
package com.qihoo360.replugin;

import android.app.Application;
import android.content.Context;

public class RePluginApplication extends Application
{
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        RePlugin.hostContext = this;
    }
}
