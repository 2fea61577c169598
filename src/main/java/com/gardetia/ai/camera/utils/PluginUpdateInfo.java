/*
 * Mutable holder for one update entry's download URL, name, size and integer version, filled field
 * by field by CommonUtil's config parser.
 */
package com.gardetia.ai.camera.utils;

public class PluginUpdateInfo {
    /**
     * Package-private, so only classes in this package can create entries. Fields start as empty
     * strings and zeros, and the getters return these until the setters run.
     */
    PluginUpdateInfo(){
        pluginDownloadUrl ="";
        pluginName = "";
        pluginSize = 0;
        pluginVersion = 0;
    }
    private String pluginDownloadUrl;
    private String pluginName;
    private int pluginSize;
    private int pluginVersion;

    public int getPluginSize() {
        return pluginSize;
    }

    public int getPluginVersion() {
        return pluginVersion;
    }

    public String getPluginDownloadUrl() {
        return pluginDownloadUrl;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginDownloadUrl(String pluginDownloadUrl) {
        this.pluginDownloadUrl = pluginDownloadUrl;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public void setPluginSize(int pluginSize) {
        this.pluginSize = pluginSize;
    }

    public void setPluginVersion(int pluginVersion) {
        this.pluginVersion = pluginVersion;
    }
}
