// Stand-in for RePlugin's host API (RePlugin is served by no registry). It installs a plugin apk
// by copying it into the app's private "plugins" folder under the name and version that the apk
// itself gives (meta-data "pluginName", else its package), and starts a plugin's activity by an
// intent aimed at it; it loads no plugin code.
package com.qihoo360.replugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RePlugin
{
    static Context hostContext = null;

    public static PluginInfo install(String path)
    {
        PluginInfo info = readApk(path);
        if (info == null) {
            return null;
        }
        File installed = pluginFile(info.getName());
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(installed)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            return null;
        }
        return new PluginInfo(info.getName(), info.getVersion(), installed.getAbsolutePath());
    }

    public static boolean preload(PluginInfo info)
    {
        return new File(info.getPath()).isFile();
    }

    public static PluginInfo getPluginInfo(String name)
    {
        File installed = pluginFile(name);
        return installed.isFile() ? readApk(installed.getAbsolutePath()) : null;
    }

    public static Intent createIntent(String pluginName, String activityClass)
    {
        return new Intent().setComponent(new ComponentName(pluginName, activityClass));
    }

    public static boolean startActivity(Context context, Intent intent)
    {
        if (intent.getComponent() == null || getPluginInfo(intent.getComponent().getPackageName()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    private static File pluginFile(String name)
    {
        return new File(hostContext.getDir("plugins", Context.MODE_PRIVATE), name + ".apk");
    }

    private static PluginInfo readApk(String path)
    {
        PackageInfo pkg = hostContext.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_META_DATA);
        if (pkg == null) {
            return null;
        }
        String name = pkg.packageName;
        if (pkg.applicationInfo != null && pkg.applicationInfo.metaData != null) {
            name = pkg.applicationInfo.metaData.getString("pluginName", name);
        }
        return new PluginInfo(name, pkg.versionCode, path);
    }
}
