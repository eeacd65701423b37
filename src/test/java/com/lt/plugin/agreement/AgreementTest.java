/*
 * Drives the agreement plug-in through ExampleHost and checks each call's printed output. The
 * output includes callback results, dialogs as they open and close, and the page each document
 * dialog loads. The agreed flag is read back after the consent dialog's Agree is tapped, to show
 * that the choice is stored. Two tests run under Chinese locale qualifiers to check which asset
 * page is picked for each locale.
 */
package com.lt.plugin.agreement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.lt.plugin.example.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    /**
     * Expected line for the consent dialog: ExampleHost joins the dialog's non-empty texts with "
     * | ", so this is the consent text followed by the two button labels.
     */
    private static final String CONSENT = "dialog: Welcome to Plugin Host. Please read the User Agreement and the Privacy Policy"
            + " before you use Plugin Host. | Refuse | Agree";
    private final ExampleHost host = new ExampleHost();

    @Before
    public void setUp() {
        host.start();
    }

    @Test
    public void agreeingClosesTheDialogAndIsKept() throws Exception {
        assertEquals(List.of("result: {\"code\":1,\"msg\":\"\"}"), host.run("Agreement agreed {}"));
        assertEquals(List.of(CONSENT), host.run("Agreement agreement {}"));
        // A second agreement call while the consent dialog is open prints nothing: no new dialog
        // is shown and no result arrives.
        assertEquals(List.of(), host.run("Agreement agreement {}"));
        // Tapping Agree gives a single code 0 result, and the consent dialog is reported as closed
        // in the same call.
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"\"}", "dialog closed"), host.run("click agree"));
        assertEquals(List.of("result: {\"code\":0,\"msg\":\"\"}"), host.run("Agreement agreed {}"));
    }

    @Test
    public void documentDialogsShowTheirPagesAndClose() throws Exception {
        // A document dialog holds a WebView, printed as "web" plus its last loaded asset URL, and
        // a Done button.
        assertEquals(List.of("dialog: web file:///android_asset/agreement.html | Done"), host.run("Agreement userAgreement {}"));
        assertEquals(List.of("dialog closed"), host.run("click done"));
        assertEquals(List.of("dialog: web file:///android_asset/privacy.html | Done"), host.run("Agreement userPrivacy {}"));
    }

    @Test
    public void eachDoneClosesItsOwnDocumentDialog() throws Exception {
        host.run("Agreement userAgreement {}");
        host.run("Agreement userPrivacy {}");
        // Closes the older dialog by tapping its own Done directly, outside host.run. That close
        // is reported with the next run, and "click done" then taps the newest showing dialog, so
        // both closes appear together.
        ShadowDialog.getShownDialogs().get(0).findViewById(R.id.done).performClick();
        assertEquals(List.of("dialog closed", "dialog closed"), host.run("click done"));
    }

    @Test
    public void linksInTheConsentTextOpenTheDocuments() throws Exception {
        host.run("Agreement agreement {}");
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        // The consent text carries its links as ClickableSpans, in text order: the user agreement
        // first, then the privacy policy.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(content);
        shadowOf(Looper.getMainLooper()).idle();
        // "click done" hits the document dialog because click searches the newest dialog first, so
        // only that one closes and the consent dialog stays open.
        assertEquals(List.of("dialog: web file:///android_asset/agreement.html | Done", "dialog closed"), host.run("click done"));
        links[1].onClick(content);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("dialog: web file:///android_asset/privacy.html | Done", "dialog closed"), host.run("click done"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void simplifiedChineseDocuments() throws Exception {
        // With the zh-rCN locale, the privacy page switches to its -zh asset.
        assertEquals(List.of("dialog: web file:///android_asset/privacy-zh.html | Done"), host.run("Agreement userPrivacy {}"));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void otherChineseDocuments() throws Exception {
        // With the zh-rTW locale, the agreement page switches to its -zh-tw asset, unlike the
        // zh-rCN case above.
        assertEquals(List.of("dialog: web file:///android_asset/agreement-zh-tw.html | Done"), host.run("Agreement userAgreement {}"));
    }
}
