package net.torverel.posindo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("net.torverel.posindo");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void startBuildsBridgeWithBtSppAndLoadsApp() {
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();
        assertNotNull(activity.getBridge().getPlugin("BtSpp"));
        assertEquals("https://aplikasi.example/app", shadowOf(webView).getLastLoadedUrl());
        assertEquals(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
    }
}
