/*
 * Plain data holder carrying one string field, named s.
 */
package com.lt.plugin.fs.model;

import com.lt.plugin.IPluginModel;

public class ResultModel implements IPluginModel {
    public String s;
}
