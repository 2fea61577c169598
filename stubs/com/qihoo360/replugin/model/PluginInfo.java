// Stand-in for RePlugin's PluginInfo (RePlugin is served by no registry): an installed plugin.
package com.qihoo360.replugin.model;

public class PluginInfo
{
    private final String name;
    private final int version;
    private final String path;

    public PluginInfo(String name, int version, String path)
    {
        this.name = name;
        this.version = version;
        this.path = path;
    }

    public String getName()
    {
        return name;
    }

    public int getVersion()
    {
        return version;
    }

    public String getPath()
    {
        return path;
    }
}
