package com.lt.plugin;

/** Stand-in for the host SDK's callback of one result. */
public interface ResultCallback<T> {
    void onResult(T input);
}
