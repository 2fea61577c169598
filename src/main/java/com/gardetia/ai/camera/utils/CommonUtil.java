/*
 * Helpers for the app's update and plugin flow. ReadHostList parses host.xml from the app's files
 * directory into the static UpdateConfigType and UpdateConfigUrl. ReadUpdateConfig parses
 * update_config.xml into hostUpdateInfo and pluginInfoMap, which the two getters expose; before
 * that parse runs, plugin lookups return null and the host entry holds its empty defaults.
 * GetHttpErrorMsg turns exception text into short error codes for download listeners. The
 * remaining methods copy assets into private storage, install plugins through RePlugin, read the
 * app version code, and launch the system installer for an APK, with getPathUri choosing the Uri
 * form for each Android version.
 */
package com.gardetia.ai.camera.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.gardetia.ai.camera.Application;
import com.gardetia.ai.camera.R;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonUtil {
    private static final String TAG = "CommonUtil";
    public static final int DOWNLOAD_CONFIG_MSG = 1;
    public static final String HostListXml = "host.xml";
    public static final String UpdateConfigName = "update_config.xml";
    private static final String HOST_LIST_NAME = "host";
    private static final String PLUGIN_LIST_NAME = "plugin";
    /**
     * Keyed by the plugin element's tag name. A later element with the same tag replaces the
     * earlier entry, and this class only ever adds entries, so plugins absent from a newer config
     * keep their last stored info.
     */
    private static Map<String, PluginUpdateInfo> pluginInfoMap = new HashMap<>();
    /**
     * A single object refilled in place by each parse, so any reference taken from
     * getHostUpdateInfo sees later updates.
     */
    private static PluginUpdateInfo hostUpdateInfo = new PluginUpdateInfo();

    public static PluginUpdateInfo getHostUpdateInfo(){
        return hostUpdateInfo;
    }
    public static PluginUpdateInfo getPluginUpdateInfo(final String pluginName){
        return pluginInfoMap.get(pluginName);
    }
    /**
     * These defaults stay when host.xml is missing or has no Host element. A Host element that
     * lacks the attribute sets the value to an empty string, because that is what getAttribute
     * returns.
     */
    public static String UpdateConfigType = "test";
    public static String UpdateConfigUrl  = "";

    // 禁止解析文档类型声明与外部实体
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        try {
            // Rejects any document that contains a DOCTYPE. If the parser does not support that
            // feature, it falls back to leaving entity references unexpanded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            factory.setExpandEntityReferences(false);
        }
    }

    /**
     * Copies the type and url attributes of each direct child named Host, in any letter case, into
     * the statics, so with several Host elements the last one wins. Any exception, including a
     * missing file, is only printed and leaves the previous values in place.
     */
    public static boolean ReadHostList(){
        try {
            String strHostFile = Application.getContext().getFilesDir().toString() + File.separator + HostListXml;
            //获取DocumentBuilderFactory实例
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(factory);

            //获取DocumentBuilder对象，这个对象代表了具体的DOM解析器
            DocumentBuilder builder = factory.newDocumentBuilder();

            //解析文档，获得代表文档的DOM树
            Document doc = builder.parse(new File(strHostFile));
            Element root = doc.getDocumentElement();
            NodeList Nodes = root.getChildNodes();
            for (int i = 0; i < Nodes.getLength(); i++) {
                if (Nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element Item = (Element) Nodes.item(i);
                    String NodeName = Item.getNodeName();
                    if (NodeName.equalsIgnoreCase("Host")) {
                        UpdateConfigType = Item.getAttribute("type");
                        UpdateConfigUrl = Item.getAttribute("url");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            Log.i(TAG, "DownloadUtil ReadHostList " + "UpdateConfigUrl=" + UpdateConfigUrl + " , Type=" + UpdateConfigType);
            return true;
        }
    }
    /**
     * Example: <root><plugin><p1 ApkVersion="12" ApkUrl="u" ApkSize="3000"/></plugin></root>
     * stores pluginInfoMap["p1"] with version 12 and size 3000. Returns false on any exception,
     * and entries stored before the failing element stay in place.
     */
    public static boolean ReadUpdateConfig(){
        String ConfigFile = Application.getContext().getFilesDir()+ File.separator + UpdateConfigName;
        try {
            File xmlfile = new File(ConfigFile);
            //获取DocumentBuilderFactory实例
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(factory);

            //获取DocumentBuilder对象，这个对象代表了具体的DOM解析器
            DocumentBuilder builder = factory.newDocumentBuilder();

            //解析文档，获得代表文档的DOM树
            Document doc = builder.parse(xmlfile);
            NodeList Nodes = doc.getDocumentElement().getChildNodes();
            for(int i = 0 ; i < Nodes.getLength() ; i ++){
                if (Nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element Item = (Element) Nodes.item(i);
                    String NodeName = Item.getNodeName();
                    Log.i(TAG, "ReadUpdateConfig: "+NodeName);
                    if (NodeName.equalsIgnoreCase(PLUGIN_LIST_NAME)){
                        //处理组件
                        NodeList PluginNodes = Nodes.item(i).getChildNodes();
                        for(int j = 0 ; j < PluginNodes.getLength() ; j ++){
                            if (PluginNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                Element PluginItem = (Element) PluginNodes.item(j);
                                String pluginName = PluginItem.getNodeName();
                                // A missing, empty or non-numeric ApkVersion yields version 0.
                                int pluginVersion = 0;
                                String apkversion = PluginItem.getAttribute("ApkVersion");
                                if (apkversion != null && !apkversion.isEmpty()) {
                                    try {
                                        pluginVersion = Integer.parseInt(PluginItem.getAttribute("ApkVersion"));
                                    }catch (Exception ex) {
                                        pluginVersion = 0;
                                    }
                                }
                                PluginUpdateInfo pluginUpdateInfo = new PluginUpdateInfo();
                                pluginUpdateInfo.setPluginDownloadUrl(PluginItem.getAttribute("ApkUrl"));
                                pluginUpdateInfo.setPluginName(pluginName);
                                // ApkSize must be a valid int. A missing or non-numeric value
                                // throws NumberFormatException, which ends the whole parse and
                                // makes the method return false.
                                pluginUpdateInfo.setPluginSize(Integer.parseInt(PluginItem.getAttribute("ApkSize")));
                                pluginUpdateInfo.setPluginVersion(pluginVersion);

                                pluginInfoMap.put(pluginName,pluginUpdateInfo);
                                Log.i(TAG, "ReadUpdateConfig pluginName: "+pluginName+"  pluginVersion: "+pluginVersion);
                            }
                        }
                    }else if (NodeName.equalsIgnoreCase(HOST_LIST_NAME)){
                        //处理宿主
                        NodeList PluginNodes = Nodes.item(i).getChildNodes();
                        for(int j = 0 ; j < PluginNodes.getLength() ; j ++){
                            if (PluginNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                Element PluginItem = (Element) PluginNodes.item(j);
                                String pluginName = PluginItem.getNodeName();
                                int pluginVersion = 0;
                                String apkversion = PluginItem.getAttribute("ApkVersion");
                                if (apkversion != null && !apkversion.isEmpty()) {
                                    try {
                                        pluginVersion = Integer.parseInt(PluginItem.getAttribute("ApkVersion"));
                                    }catch (Exception ex) {
                                        pluginVersion = 0;
                                    }
                                }
                                // The fields are set one by one. If ApkSize fails below, the
                                // shared host entry keeps the new URL and name together with the
                                // old size and version.
                                hostUpdateInfo.setPluginDownloadUrl(PluginItem.getAttribute("ApkUrl"));
                                hostUpdateInfo.setPluginName(pluginName);
                                hostUpdateInfo.setPluginSize(Integer.parseInt(PluginItem.getAttribute("ApkSize")));
                                hostUpdateInfo.setPluginVersion(pluginVersion);
                                Log.i(TAG, "ReadUpdateConfig hostName: "+pluginName+"  hostVersion: "+pluginVersion);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Maps exception text to a fixed code by substring match. Branches are tested top to bottom
     * and the first match wins, so text containing both ConnectException and ETIMEDOUT becomes
     * Error-InvalidNet. Example: "java.net.SocketTimeoutException: timeout" contains "Timeout" and
     * becomes Error-NetTimeOut. Unmatched text is returned unchanged, and null becomes
     * Error-Unknown.
     */
    public static String GetHttpErrorMsg(String err){
        String strErrorMsg = err;
        Log.i(TAG, "DownloadUtil HttpErrorMsg " + err);
        if (err == null){
            strErrorMsg = "Error-Unknown";
        } else if (err.contains("ENOSPC") || err.contains("ENOENT")) {
            strErrorMsg = "Error-NoSpace";
        } else if (err.contains("ENETUNREACH") || err.contains("EHOSTUNREACH") ||
                err.contains("UnknownHost") || err.contains("ECONNREFUSED") || err.contains("ConnectException")) {
            strErrorMsg = "Error-InvalidNet";
        } else if (err.contains("EBUSY")) {
            strErrorMsg = "Error-SdcardBusy";
        } else if (err.contains("ETIMEDOUT") || err.contains("Timeout")) {
            strErrorMsg = "Error-NetTimeOut";
        } else if (err.contains("ECONNRESET")) {
            strErrorMsg = "Error-NetReset";
        } else if (err.contains("FileNotFound")) {
            strErrorMsg = "Error-FileNotFound";
        } else if (err.contains("Error-Forbidden-Maintain")) {
            strErrorMsg = "Error-Forbidden-Maintain";
        } else if (err.contains("Http Url Invalid")) {
            strErrorMsg = "Error-Url-Invalid";
        } else if (err.contains("MD5Error")) {
            strErrorMsg = "Error-MD5-Invalid";
        }
        Log.i(TAG, "DownloadUtil HttpErrorMsg2 " + strErrorMsg);
        return strErrorMsg;
    }

    /**
     * Streams the asset in 1 KB chunks. MODE_PRIVATE overwrites any existing file with that name
     * instead of appending to it. Errors are only printed, and the caller gets no result.
     */
    public static void copyAssetsFileToAppFiles(String assetFileName, String newFileName) {
        // 将Assets中的文件复制到 /data/data/<package name>/files/目录下，复制时直接重命名为 newFileName
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = Application.getContext().getAssets().open(assetFileName);
            //newFileName 文件存储名
            fos = Application.getContext().openFileOutput(newFileName, Context.MODE_PRIVATE);
            int buffsize = 1024;
            byte[] buffer = new byte[buffsize];
            int byteCount = 0;
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * When RePlugin.install returns info, the plugin is preloaded and the source file deleted, and
     * the method returns true. It returns false, leaving the file in place, if the file does not
     * exist or install returns null.
     */
    public static boolean InstallExternalPlugin(final String pluginFilePath){
        File pluginFile = new File(pluginFilePath);

        if (pluginFile.exists()) {
            // 安装插件，此处安装的是外置文件
            PluginInfo info = RePlugin.install(pluginFilePath);
            if (info != null) {
                // 安装成功
                RePlugin.preload(info);
                pluginFile.delete();
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the installed package's int versionCode widened to long, or 0 if the package lookup
     * throws NameNotFoundException.
     */
    public static long getAppVersionCode(){
        PackageManager mPackageManager ;
        long versionCode = 0;
        try {
            mPackageManager = Application.getContext().getApplicationContext().getPackageManager();
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(Application.getContext().getPackageName(), 0);
            versionCode = mPackageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return versionCode;
    }

    /**
     * 安装应用
     */
    public static boolean install(Context con, String filePath) {
        // Returns true once the installer activity has been started. It returns false for an empty
        // path or a missing file, and also on any Exception or Error, which additionally shows the
        // installFailed toast.
        boolean result = false;
        try {
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Starting an activity from a context that is not an Activity, such as the
                    // application context, throws unless this flag is set.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Log.i(TAG, "install: 111");

                    // 授予安装程序读取文件 Uri 的权限
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(getPathUri(con, filePath), "application/vnd.android.package-archive");
                    con.startActivity(intent);
                    Log.i(TAG, "install: 222");
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(con, con.getResources().getString(R.string.installFailed), Toast.LENGTH_LONG).show();
        } catch (Error error) {
            error.printStackTrace();
            Toast.makeText(con, con.getResources().getString(R.string.installFailed), Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * On API 24 and above, builds a content Uri through FileProvider using the package name plus
     * ".fileProvider" as the authority. That authority must match a provider declared for the app,
     * and getUriForFile throws IllegalArgumentException for a path outside the provider's
     * configured roots. Below API 24, it returns a plain file Uri.
     */
    public static Uri getPathUri(Context context, String path) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = context.getPackageName() + ".fileProvider";
            uri = FileProvider.getUriForFile(context, authority, new File(path));
        } else {
            //7.0以下版本加上权限
            try {
                String[] command = {"chmod", "604", path};
                Runtime runtime = Runtime.getRuntime();
                // exec starts chmod without waiting for it to finish. A failure to start is only
                // printed, and the file Uri is still returned.
                runtime.exec(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
            uri = Uri.fromFile(new File(path));
        }

        return uri;
    }
}
