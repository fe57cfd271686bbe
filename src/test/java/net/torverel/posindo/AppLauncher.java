package net.torverel.posindo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;

import diag.DiagServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the phone that hosts the app, and stubs/'s DiagServer is the
 * diagnostics server. Run by the README's start command (mvn test -Dtest=AppLauncher), not by the
 * test command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        DiagServer diag = DiagServer.start();
        Bridge bridge = MainActivityTest.start().getBridge();
        System.out.println("WebView loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String id : new String[] { "CapacitorCookies", "CapacitorHttp", "WebView", "BtSpp" }) {
            if (bridge.getPlugin(id) != null) {
                System.out.println("Plugin registered: " + id + " (" + bridge.getPlugin(id).getInstance().getClass().getName() + ")");
            }
        }
        System.out.println("12 s of app time pass...");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        diag.next(10_000);
        diag.stop();
    }
}
