package net.torverel.posindo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import diag.DiagServer;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app through its launcher intent, on a phone that has a WebView installed. */
    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("net.torverel.posindo");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private DiagServer diag;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        diag = DiagServer.start();
        activity = start();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void tearDown() {
        diag.stop();
    }

    private JSONObject report() throws Exception {
        String body = diag.next(10_000);
        assertNotNull("no report received", body);
        return new JSONObject(body);
    }

    private String guidePage() {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        return page == null ? null : page.data;
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    private void pageStarts(int n) {
        for (int i = 0; i < n; i++) client.onPageStarted(webView, "https://aplikasi.example/app?i=" + i, null);
    }

    @Test
    public void startBuildsBridgeWithBtSppAndLoadsApp() {
        assertNotNull(activity.getBridge().getPlugin("BtSpp"));
        assertEquals("https://aplikasi.example/app", shadowOf(webView).getLastLoadedUrl());
        assertEquals(MainActivity.class, client.getClass().getEnclosingClass());
        assertEquals(MainActivity.class, shadowOf(webView).getWebChromeClient().getClass().getEnclosingClass());
        assertNotNull(shadowOf(webView).getDownloadListener());
    }

    @Test
    public void mainFrameNetworkErrorShowsGuidePageAndReportsError() throws Exception {
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
            new ConsoleMessage("x is undefined", "https://aplikasi.example/app.js", 7, ConsoleMessage.MessageLevel.ERROR));
        client.onReceivedError(webView, request("https://aplikasi.example/app", true), error(-2, "net::ERR_NAME_NOT_RESOLVED"));

        String page = guidePage();
        assertTrue(page.contains("Aplikasi gagal terhubung"));
        assertTrue(page.contains("<b>Jenis</b> jaringan</div><div><b>Kode</b> -2</div>"
            + "<div><b>Pesan</b> net::ERR_NAME_NOT_RESOLVED</div><div><b>Alamat</b> https://aplikasi.example/app</div>"));
        JSONObject r = report();
        assertEquals("error", r.getString("tag"));
        assertEquals("1.0", r.getString("version"));
        JSONArray lines = r.getJSONArray("lines");
        assertEquals("JS-ERROR x is undefined (https://aplikasi.example/app.js:7)", lines.getString(0));
        assertEquals("GAGAL-JARINGAN kode=-2 net::ERR_NAME_NOT_RESOLVED @ https://aplikasi.example/app", lines.getString(1));

        // "boot" does not follow another report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertNull(diag.next(1_000));
    }

    @Test
    public void subResourceErrorsGoOnAndOnlyOneGuidePageShowsUntilRecovery() throws Exception {
        client.onReceivedError(webView, request("https://aplikasi.example/logo.png", false), error(-6, "net::ERR_FAILED"));
        client.onReceivedHttpError(webView, request("https://aplikasi.example/api", false),
            new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        assertNull(guidePage());

        client.onReceivedHttpError(webView, request("https://aplikasi.example/app", true),
            new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", Map.of(), null));
        String first = guidePage();
        assertTrue(first.contains("<b>Jenis</b> server</div><div><b>Kode</b> 503</div><div><b>Pesan</b> Service Unavailable</div>"));
        assertEquals("GAGAL-SERVER 503 @ https://aplikasi.example/app", report().getJSONArray("lines").getString(0));

        client.onReceivedError(webView, request("https://aplikasi.example/app", true), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(first, guidePage());
        assertEquals("error", report().getString("tag"));
    }

    @Test
    public void retryClearsErrorStateAndRestartsLoopCount() throws Exception {
        pageStarts(5);
        client.onReceivedError(webView, request("https://aplikasi.example/app", true), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals("error", report().getString("tag"));
        String guide = guidePage();
        assertTrue(guide.contains("<a href=\"https://aplikasi.example/app\">Coba lagi</a>"));

        // "Coba lagi": the count starts again from this page start, so six in all pass.
        pageStarts(6);
        assertEquals(guide, guidePage());
        assertNull(diag.next(500));
        client.onReceivedError(webView, request("https://aplikasi.example/app", true), error(-105, "net::ERR_NAME_RESOLUTION_FAILED"));
        assertTrue(guidePage().contains("<b>Kode</b> -105"));
        assertEquals("error", report().getString("tag"));
    }

    @Test
    public void seventhPageStartWithin25sStopsLoop() throws Exception {
        pageStarts(6);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(24));
        assertNull(guidePage());
        pageStarts(1);

        String page = guidePage();
        assertTrue(page.contains("<b>Jenis</b> halaman berputar-putar</div><div><b>Kode</b> 7</div>"));
        JSONObject r = report();
        assertEquals("loop", r.getString("tag"));
        JSONArray lines = r.getJSONArray("lines");
        assertEquals("DIHENTIKAN: halaman memuat ulang terus-menerus", lines.getString(7));
        assertEquals("total-muat=7", lines.getString(8));
    }

    @Test
    public void pageStartsSpreadOver25sAreNoLoop() throws Exception {
        pageStarts(6);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        pageStarts(1);
        assertNull(guidePage());
    }

    @Test
    public void bootReportGoesOnceAfter12s() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_900));
        assertNull(diag.next(500));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        JSONObject r = report();
        assertEquals("boot", r.getString("tag"));
        assertEquals("total-muat=0", r.getJSONArray("lines").getString(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(diag.next(500));
    }

    @Test
    public void downloadsOfHttpUrlsOpenOutside() {
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://aplikasi.example/1", "ua", "", "text/csv", 3);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(webView).getDownloadListener().onDownloadStart("https://aplikasi.example/nota.pdf", "ua", "", "application/pdf", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://aplikasi.example/nota.pdf", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void downloadWithNoAppToOpenItShowsToast() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart("http://aplikasi.example/nota.pdf", "ua", "", "application/pdf", 10);
        assertEquals("Tidak ada aplikasi untuk membuka unduhan ini", ShadowToast.getTextOfLatestToast());
    }
}
