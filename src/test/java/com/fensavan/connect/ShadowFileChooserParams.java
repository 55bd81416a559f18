/*
 * Replaces WebChromeClient.FileChooserParams.parseResult under Robolectric, turning a chooser
 * result into a URI array, so MainActivityTest can feed chooser results without a system WebView.
 */
package com.fensavan.connect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's system WebView, which the host (Robolectric) lacks: reads a file
 * chooser's result as the system WebView does, the chosen file, or none when cancelled.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        // A cancel, a null intent or an intent without data gives null, meaning no choice;
        // ClipData is not read here.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
