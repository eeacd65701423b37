/*
 * Implements the agreement plugin. JavaScript-facing methods either open a bottom sheet that shows
 * a bundled HTML document in a WebView, or open a one-time consent dialog whose in-text links open
 * those same documents. A further method reports whether consent was stored. The consent dialog is
 * held in agreementDialog while it exists. Agreeing stores the flag through CallbackHelper and
 * notifies the caller, while refusing ends the process. The document dialog picks its asset file
 * from the document kind and the configured locale.
 */
package com.lt.plugin.agreement;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lt.plugin.ActivityBase;
import com.lt.plugin.AgreementPlugin;
import com.lt.plugin.CallbackHelper;
import com.lt.plugin.JsCallback;
import com.lt.plugin.ResultCallback;

import java.util.Locale;

import org.json.JSONObject;

public class Agreement implements AgreementPlugin {

    // 用户协议
    public void userAgreement(JSONObject data, final ActivityBase base, final JsCallback callback) {
        // true selects the agreement asset; userPrivacy passes false to select the privacy asset.
        showDocumentDialog(base, true);
    }

    // 隐私政策
    public void userPrivacy(JSONObject data, ActivityBase base, JsCallback callback) {
        showDocumentDialog(base, false);
    }

    public void agreement(JSONObject data, final ActivityBase base, final JsCallback callback) {
        // The callback is only ever given true, because refusing exits the process. Sending 0
        // therefore means the user tapped agree. If a consent dialog already exists, no result is
        // sent for this call.
        showAgreementDialog(base, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean input) {
                CallbackHelper.sendResult(input ? 0 : 1, "", callback);
            }
        });
    }

    public void agreed(JSONObject data, ActivityBase base, JsCallback callback) {
        // 0 means consent was stored earlier through CallbackHelper.setAgreed, 1 means it was not.
        CallbackHelper.sendResult(CallbackHelper.isAgreed(base) ? 0 : 1, "", callback);
    }

    /**
     * Non-null from creation until either button is pressed, and it acts as the guard that keeps
     * repeated calls from stacking dialogs.
     */
    private MaterialDialog agreementDialog;

    @Override
    public synchronized void showAgreementDialog(final Context context, final ResultCallback<Boolean> resultCallback) {
        // A second request while the dialog exists returns at once, and its resultCallback is
        // never called.
        if (agreementDialog != null) {
            return;
        }

        final View view = View.inflate(context, R.layout.plugin_ag, null);
        TextView contentTextView = view.findViewById(R.id.content);
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        final String appName = context.getString(R.string.app_name);
        // The content string is a format resource with two arguments, and both are filled with the
        // app name.
        String agreementStr = context.getString(R.string.plugin_ag_content, appName, appName);
        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from API 24; older releases
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentTextView.setText(Html.fromHtml(agreementStr, Html.FROM_HTML_MODE_LEGACY));
        } else {
            contentTextView.setText(Html.fromHtml(agreementStr));
        }
        // Anchors in the HTML become URLSpans, which by default launch their URL. Here they are
        // replaced by LinkSpans over the same ranges, so a tap opens an in-app document dialog
        // instead.
        CharSequence text = contentTextView.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            final Spannable spannable = (Spannable) text;
            URLSpan[] urlsArray = spannable.getSpans(0, end, URLSpan.class);
            // The builder copies the text and its spans, so the old spans are cleared; the new
            // span positions are then read from the original spannable.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();// should clear old spans
            for (final URLSpan urlSpan : urlsArray) {
                LinkSpan linkSpan = new LinkSpan(new LinkSpan.OnSpanClickListener() {
                    @Override
                    public void onSpanClick(View v) {
                        showDocumentDialog(context, "agreement://".equals(urlSpan.getURL()));
                    }
                });
                style.setSpan(linkSpan, spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentTextView.setText(style);
        }

        // Back press and outside touches cannot close it, so the two buttons are the only exits.
        agreementDialog =
                new MaterialDialog.Builder(context)
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .customView(view, true)
                        .build();
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreementDialog != null && agreementDialog.isShowing()) {
                    agreementDialog.dismiss();
                }
                // Cleared before acting, so a later call can build the dialog again.
                agreementDialog = null;
                // The refuse button terminates the process; the other view with this listener, the
                // agree button, records consent.
                if (v.getId() == R.id.refuse) {
                    System.exit(0);
                } else {
                    CallbackHelper.setAgreed(context, true);
                    if (resultCallback != null) {
                        resultCallback.onResult(true);
                    }
                }
            }
        };
        view.findViewById(R.id.refuse).setOnClickListener(listener);
        view.findViewById(R.id.agree).setOnClickListener(listener);

        agreementDialog.show();
    }

    /**
     * Holds the most recent document dialog; the done handler clears it only while it still refers
     * to that handler's own dialog.
     */
    private MaterialDialog documentDialog;

    /**
     * Each call builds a new dialog and overwrites documentDialog. The show handler reads that
     * field, so it acts on the latest dialog; the done button dismisses the dialog it is on.
     */
    private void showDocumentDialog(final Context context, boolean isAgreement) {
        final View view = View.inflate(context, R.layout.plugin_ag_content, null);

        WebView webView = view.findViewById(R.id.web);
        webView.loadUrl("file:///android_asset/" + (isAgreement ? "agreement" : "privacy") + getLanguageSuffix(context) + ".html");

        documentDialog = new MaterialDialog.Builder(context).cancelable(false).canceledOnTouchOutside(false).customView(view, false)
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Window window = documentDialog.getWindow();
                        if (window == null) {
                            return;
                        }
                        // Anchored to the bottom at 85% of display height; for example, a
                        // 2000-pixel-tall display gives a 1700-pixel window.
                        window.setGravity(Gravity.BOTTOM);
                        WindowManager.LayoutParams windowParams = window.getAttributes();

                        final WindowManager mgr = window.getWindowManager();
                        if (mgr != null) {
                            final Display disp = mgr.getDefaultDisplay();
                            final Point outSize = new Point();
                            disp.getSize(outSize);

                            // set dynamic height.
                            if (outSize.y > 0) {
                                windowParams.height = (int)(0.85 * outSize.y);
                            }
                        }

                        // ensure window covers full width of screen.
                        windowParams.width = LinearLayout.LayoutParams.MATCH_PARENT;

                        // setAttributes applies the changed gravity, height and width to the
                        // window.
                        window.setAttributes(windowParams);
                    }
                })
                .build();
        final MaterialDialog dialog = documentDialog;
        view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A newer dialog stored in the field by a later call is left in place.
                if (documentDialog == dialog) {
                    documentDialog = null;
                }
            }
        });
        documentDialog.show();
    }

    private String getLanguageSuffix(Context context) {
        // Reads Configuration.locale, the primary locale of the current resources.
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            return "";
        }
        String language = locale.getLanguage();
        if (TextUtils.isEmpty(language)) {
            return "";
        }
        // Any zh language with country CN maps to -zh; any other region or no country maps to
        // -zh-tw; every other language uses the base file name.
        if (language.startsWith("zh")) {
            return "CN".equals(locale.getCountry()) ? "-zh" : "-zh-tw";
        } else {
            return "";
        }
    }

    /**
     * ClickableSpan that forwards taps to its listener, and a null listener makes taps do nothing.
     * Clicks reach it through the LinkMovementMethod set on the TextView.
     */
    private static class LinkSpan extends ClickableSpan {
        interface OnSpanClickListener {
            void onSpanClick(final View view);
        }

        private OnSpanClickListener listener;
        LinkSpan(OnSpanClickListener listener) {
            this.listener = listener;
        }
        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onSpanClick(widget);
            }
        }
    }
}
