/*
 * Hosts the app's web content in a Capacitor bridge WebView and adds diagnostics around it.
 * onCreate registers a local plugin, then installs a page-watching client, a console-error
 * recorder and a download handler on the bridge's WebView, and schedules a "boot" report. All
 * callbacks share one capped log list and the load counters. Page starts feed a time-window reload
 * detector, and detected loops or main-frame network and HTTP failures send a report and replace
 * the page with a local error screen. That screen's retry link leads to a navigation that resets
 * the counters.
 */
package net.torverel.posindo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Daftarkan plugin lokal.
        registerPlugin(BtSppPlugin.class);
        // super.onCreate builds the bridge, so the plugin must be registered before it and
        // getBridge can only be read after it.
        super.onCreate(savedInstanceState);
        try {
            // With no bridge or WebView, none of the hooks are installed and no boot report is
            // scheduled.
            WebView webView = (getBridge() != null) ? getBridge().getWebView() : null;
            if (webView == null) return;

            pasangPengawasHalaman(webView);
            pasangPerekamKonsol(webView);
            pasangPenanganUnduhan(webView);

            // Kirim laporan "boot" setelah 12 detik.
            new Handler(Looper.getMainLooper()).postDelayed(() -> lapor("boot"), 12000);
        } catch (Exception e) {
            // Penyesuaian tambahan dilewati bila terjadi kesalahan;
            // aplikasi dasar tetap berjalan.
            android.widget.Toast.makeText(this,
                "Penyesuaian tampilan dilewati", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    // ===================== DIAGNOSA =====================

    /** Deteksi fetch berulang (loop): >BATAS_MUAT muat halaman dalam JENDELA_MS. */
    private static final int BATAS_MUAT = 6;
    private static final long JENDELA_MS = 25_000;

    /**
     * One log shared by every callback and passed whole to the reporter on each report.
     */
    private final java.util.List<String> catatan =
            java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
    /**
     * Counts page starts in the current window; muatPertamaPada holds that window's first start in
     * elapsedRealtime milliseconds, with 0 meaning no window is open yet.
     */
    private int jumlahMuat = 0;
    private long muatPertamaPada = 0;
    /**
     * Set by the first report of any trigger and never cleared.
     */
    private boolean sudahLapor = false;
    /**
     * True while the local error screen is shown; it blocks further error screens and loop
     * detection.
     */
    private boolean sedangTampilError = false;

    private void catat(String s) {
        // Entries past 40 are dropped, not rotated, so the log keeps the earliest events of the
        // session.
        if (catatan.size() < 40) catatan.add(s);
    }

    private void lapor(String pemicu) {
        // After any report, a later "boot" is skipped, while "loop" and "error" send every time.
        // For example, a network error at 5 s sends a report, and the boot report due at 12 s is
        // then dropped.
        if (sudahLapor && !"loop".equals(pemicu) && !"error".equals(pemicu)) return;
        sudahLapor = true;
        // This total line takes one of the 40 log slots on each report.
        catat("total-muat=" + jumlahMuat);
        DiagReporter.kirim(pemicu, versiTerpasang(), catatan);
    }

    private void pasangPengawasHalaman(WebView webView) {
        // Subclassing BridgeWebViewClient keeps the bridge's own handling, which each override
        // reaches through super unless it stops the load.
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                // Navigasi ke alamat aplikasi saat halaman error tampil = mencoba pulih dari error.
                if (sedangTampilError && url != null
                        && url.startsWith("https://aplikasi.example")) {
                    // Only a start toward the app address ends the error state, so pressing the
                    // retry link starts a fresh loop count.
                    sedangTampilError = false;
                    jumlahMuat = 0;        // hitung ulang deteksi loop dari sini
                    muatPertamaPada = 0;
                }
                // Deteksi fetch berulang: lebih dari BATAS_MUAT muat dalam jendela waktu.
                long sekarang = SystemClock.elapsedRealtime();
                // A page start 25 s or more after the window start opens a new window, counted
                // from this start.
                if (muatPertamaPada == 0 || (sekarang - muatPertamaPada) >= JENDELA_MS) {
                    // elapsedRealtime is used so changes to the wall clock cannot stretch or
                    // shrink the window.
                    muatPertamaPada = sekarang;
                    jumlahMuat = 0;
                }
                jumlahMuat++;
                catat("muat#" + jumlahMuat + " " + potong(url));
                // The 7th page start within 25 s of the window's first one trips this, for
                // example seven starts in 20 s.
                if (jumlahMuat > BATAS_MUAT && (sekarang - muatPertamaPada) < JENDELA_MS && !sedangTampilError) {
                    catat("DIHENTIKAN: halaman memuat ulang terus-menerus");
                    lapor("loop");
                    // Returning right after this skips super.onPageStarted, so the bridge never
                    // sees the looping start.
                    view.stopLoading();
                    tampilkanError(view, "halaman berputar-putar",
                        String.valueOf(jumlahMuat),
                        "Halaman memuat ulang berkali-kali lalu berhenti.", url);
                    return;
                }
                super.onPageStarted(view, url, icon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Tangkap gagal muat navigasi utama (jaringan/server); sub-resource diabaikan.
                if (request != null && request.isForMainFrame()) {
                    // String.valueOf also covers a null description, giving "null" on the screen.
                    String d = String.valueOf(error.getDescription());
                    catat("GAGAL-JARINGAN kode=" + error.getErrorCode() + " " + d + " @ " + potong(request.getUrl().toString()));
                    // The report is sent before the screen is drawn, so the log already holds the
                    // failure line.
                    lapor("error");
                    tampilkanError(view, "jaringan",
                        String.valueOf(error.getErrorCode()), d, request.getUrl().toString());
                    return; // jangan teruskan ke handler default yang menimpa halaman error kita
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Failed sub-resources such as images or scripts fall through to the default
                // handler and do not replace the page.
                if (request != null && request.isForMainFrame()) {
                    catat("GAGAL-SERVER " + errorResponse.getStatusCode() + " @ " + potong(request.getUrl().toString()));
                    lapor("error");
                    tampilkanError(view, "server",
                        String.valueOf(errorResponse.getStatusCode()),
                        String.valueOf(errorResponse.getReasonPhrase()), request.getUrl().toString());
                    return;
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
    }

    /** Tangkap error JavaScript dari konsol WebView (tanpa overlay). */
    private void pasangPerekamKonsol(WebView webView) {
        webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Only ERROR-level messages are logged; the message and source are each cut to 160
                // characters.
                if (cm != null && cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    catat("JS-ERROR " + potong(cm.message()) + " (" + potong(cm.sourceId()) + ":" + cm.lineNumber() + ")");
                }
                // Returning super's result leaves the bridge's console handling unchanged.
                return super.onConsoleMessage(cm);
            }
        });
    }

    /** Tampilkan halaman panduan (bukan layar putih) saat halaman app gagal muat. */
    private void tampilkanError(WebView view, String jenis, String kode, String pesan, String alamat) {
        // Only the first failure draws a screen; later ones keep it until a start toward the app
        // address clears the flag.
        if (sedangTampilError) return;
        sedangTampilError = true;
        // Every inserted value goes through escHtml, so a URL or description containing < or &
        // shows as text instead of changing the markup.
        String html = "<!doctype html><html lang=\"id\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
            + "<style>:root{color-scheme:light dark}*{box-sizing:border-box}"
            + "body{margin:0;min-height:100dvh;display:flex;flex-direction:column;justify-content:center;gap:16px;"
            + "padding:28px 22px;font-family:system-ui,-apple-system,Roboto,sans-serif;"
            + "background:#f6f8f8;color:#0f1417}"
            + "@media(prefers-color-scheme:dark){body{background:#0f1417;color:#e7eceb}}"
            + ".m{width:56px;height:56px;border-radius:16px;display:grid;place-items:center;"
            + "background:#0d9488;color:#fff;font-weight:800;font-size:26px}"
            + "h1{margin:0;font-size:21px}p{margin:0;font-size:14px;line-height:1.6;opacity:.78}"
            + ".b{border:1px solid rgba(128,128,128,.28);border-radius:14px;padding:14px;"
            + "background:rgba(128,128,128,.07);font-size:12.5px;line-height:1.7;word-break:break-all;user-select:text}"
            + ".b b{display:inline-block;min-width:70px;opacity:.7}"
            + "a{display:block;text-align:center;padding:15px;border-radius:14px;background:#0d9488;"
            + "color:#fff;font-weight:800;text-decoration:none;font-size:15px}</style></head><body>"
            + "<div class=\"m\">P</div>"
            + "<h1>Aplikasi gagal terhubung</h1>"
            + "<p>Pastikan HP tersambung internet, lalu tekan Coba lagi. Bila terus terjadi, "
            + "tunjukkan keterangan di bawah ke pengembang.</p>"
            + "<div class=\"b\"><div><b>Jenis</b> " + escHtml(jenis) + "</div>"
            + "<div><b>Kode</b> " + escHtml(kode) + "</div>"
            + "<div><b>Pesan</b> " + escHtml(pesan) + "</div>"
            + "<div><b>Alamat</b> " + escHtml(potong(alamat)) + "</div></div>"
            + "<a href=\"https://aplikasi.example/app\">Coba lagi</a>"
            + "</body></html>";
        view.stopLoading();
        // Passing a null base URL loads the page as about:blank, so the retry link is written as
        // an absolute address.
        view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private static String escHtml(String s) {
        if (s == null) return "";
        // The & replacement runs first so entities made by the later replacements are not escaped
        // again; "<" becomes "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String versiTerpasang() {
        // Any lookup failure yields "?" so a report is still sent.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    private static String potong(String s) {
        if (s == null) return "";
        // Caps log and screen text at 160 characters; a 200-character URL keeps its first 160.
        return s.length() > 160 ? s.substring(0, 160) : s;
    }

    /**
     * Unduhan dari WebView: URL http(s) dibuka di aplikasi eksternal;
     * skema lain diabaikan di sini.
     */
    private void pasangPenanganUnduhan(WebView webView) {
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                // Other schemes, such as blob: or data:, are ignored with no message.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK opens the external app in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Reached when no installed app handles the URL or the start fails; here this is
                // the activity, because a lambda does not rebind it.
                android.widget.Toast.makeText(this,
                    "Tidak ada aplikasi untuk membuka unduhan ini",
                    android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }
}
