package com.lt.plugin;

import android.content.Context;

/** Stand-in for the host SDK's agreement plug-in, which the host asks for consent at its start. */
public interface AgreementPlugin {
    void showAgreementDialog(Context context, ResultCallback<Boolean> resultCallback);
}
