/*
 * Keeps the application context in a static field set in onCreate, so getContext returns null
 * until onCreate has run.
 */
package com.gardetia.ai.camera;

import android.content.Context;

import com.qihoo360.replugin.RePluginApplication;

public class Application extends RePluginApplication
{
    private static Context context = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext()
    {
        return context;
    }
}
