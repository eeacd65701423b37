package com.lt.plugin;

/** Stand-in for the host SDK's mark of a plug-in call's parameters, parsed from its JSON. */
public interface IPluginModel {
}
