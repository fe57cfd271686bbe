package net.torverel.posindo;

import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Lapor diagnostik ke server: POST JSON langsung via HttpURLConnection.
 */
final class DiagReporter {

	private static final String ENDPOINT = "https://diag.example/api/app-diag";

	private DiagReporter() { }

	/**
	 * Kirim baris-baris diagnostik ke server, di thread latar belakang.
	 * Kegagalan jaringan diabaikan.
	 *
	 * @param tag          label ringkas masalahnya
	 * @param versionName  versi aplikasi (boleh null)
	 * @param lines        baris log; hanya 40 pertama, masing-masing maks 380 karakter
	 */
	static void kirim(String tag, String versionName, List<String> lines) {
		// The copy is taken on the caller's thread, so later changes to the caller's list do not
		// affect the send. A null list throws here.
		final List<String> salinan = new ArrayList<>(lines);
		new Thread(() -> {
			HttpURLConnection conn = null;
			try {
				StringBuilder body = new StringBuilder();
				body.append("{\"tag\":\"").append(esc(tag)).append("\"");
				body.append(",\"version\":\"").append(esc(versionName)).append("\"");
				String device = Build.MANUFACTURER + " " + Build.MODEL
					+ " / Android " + Build.VERSION.RELEASE;
				body.append(",\"device\":\"").append(esc(device)).append("\"");
				body.append(",\"lines\":[");
				// Only the first 40 lines are sent. Each is cut to 380 characters before escaping,
				// so an escaped line can be longer.
				for (int i = 0; i < salinan.size() && i < 40; i++) {
					if (i > 0) body.append(",");
					String ln = salinan.get(i);
					if (ln == null) ln = "";
					if (ln.length() > 380) ln = ln.substring(0, 380);
					body.append("\"").append(esc(ln)).append("\"");
				}
				body.append("]}");

				// The setting "posindo.diag.endpoint" points the reports at another server.
				conn = (HttpURLConnection) new URL(System.getProperty("posindo.diag.endpoint", ENDPOINT)).openConnection();
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(8000);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("Accept", "application/json");
				byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
				try (OutputStream os = conn.getOutputStream()) {
					os.write(bytes);
				}
				// Buka responsnya agar request benar-benar dikirim ke server.
				// Badan respons tidak dibaca.
				conn.getResponseCode();
			} catch (Exception ignore) {
			} finally {
				if (conn != null) conn.disconnect();
			}
		}).start();
	}

	/**
	 * Null becomes an empty string. Quote, backslash and newline are escaped, CR is dropped, and
	 * tab or any other control character becomes a space, which keeps the JSON string valid.
	 */
	private static String esc(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"':  sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': break; // CR dibuang
				case '\t': sb.append(" "); break;
				default:
					if (c < 0x20) sb.append(' ');
					else sb.append(c);
			}
		}
		return sb.toString();
	}
}
