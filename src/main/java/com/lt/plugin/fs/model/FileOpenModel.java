/*
 * Plain data holder for a file-open request: path, url, two flags.
 */
package com.lt.plugin.fs.model;

import com.lt.plugin.IPluginModel;

public class FileOpenModel implements IPluginModel {
    public String path;
    public String url;
    public boolean force;
    public boolean autoOpen;
}
